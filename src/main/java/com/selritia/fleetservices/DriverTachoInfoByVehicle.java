package com.selritia.fleetservices;

/// <summary>
/// Information about the driver's tachograph associated with a vehicle
/// </summary>
public class DriverTachoInfoByVehicle
{

    //Estat actual
    private TachoStatus CurrentState;
    public TachoStatus getCurrentState() {
        return CurrentState;
    }
    public void setCurrentState(TachoStatus value) {
        this.CurrentState = value;
    }

    //Duracio del estat actual
    private String CurrentStateDuration;
    public String getCurrentStateDuration() {
        return CurrentStateDuration;
    }
    public void setCurrentStateDuration(String value) {
        this.CurrentStateDuration = value;
    }

    //Nom del conductor
    private String DriverName;
    public String getDriverName() {
        return DriverName;
    }
    public void setDriverName(String value) {
        this.DriverName = value;
    }

    //Matricula del vehicle
    private String VehicleName;
    public String getVehicleName() {
        return VehicleName;
    }
    public void setVehicleName(String value) {
        this.VehicleName = value;
    }

    //Temps de conducció al dia
    private String DayDrivingTime;
    public String getDayDrivingTime() {
        return DayDrivingTime;
    }
    public void setDayDrivingTime(String value) {
        this.DayDrivingTime = value;
    }

    //Temps de conducció de la setmana
    private String WeekDrivingTime;
    public String getWeekDrivingTime() {
        return WeekDrivingTime;
    }
    public void setWeekDrivingTime(String value) {
        this.WeekDrivingTime = value;
    }


    //Temps de conducció de la quinzena
    private String FortnightDrivingTime;
    public String getFortnightDrivingTime(){
        return FortnightDrivingTime;
    }
    public void setFortnightDrivingTime(String value) {
        this.FortnightDrivingTime = value;
    }

    //Hores/dia descans EXTRA al dia actual
    private String ReducedDailyRest;
    public String getReducedDailyRest(){
        return ReducedDailyRest;
    }
    public void setReducedDailyRest(String value)
    {
        this.ReducedDailyRest = value;
    }

    private String ReducedPendingHoursRest;
    public String getReducedPendingHoursRest(){
        return ReducedPendingHoursRest;
    }
    public void setReducedPendingHoursRest(String value){
        this.ReducedPendingHoursRest = value;
    }

    //Descansos de 45 horas d'aquest conductor el quals tindrà que recuperar abans de l'última setmana de la següent quimzena
    private String ReducedPendingWeeksRest;
    public String getReducedPendingWeeksRest(){
        return ReducedPendingWeeksRest;
    }
    public void setReducedPendingWeeksRest(String value){
        this.ReducedPendingWeeksRest = value;
    }

    //Temps disponibles per el conductor al dia
    private String DaylyAvailability;
    public String getDaylyAvailability(){
        return DaylyAvailability;
    }
    public void setDaylyAvailability(String value)
    {
        this.DaylyAvailability = value;
    }

    //Temps disponibles a la setmana
    private String WeeklyAvailability;
    public String getWeeklyAvailability(){
        return WeeklyAvailability;
    }
    public void setWeeklyAvailability(String value){
        this.WeeklyAvailability = value;
    }

    /// 0= Recibido el estatus automaticamente.
    /// 1= Se ha simulado el estatus con la información del o los últimos eventos.
    private boolean StateSimulated;
    /**
     * In the comment above, false stands for 0 (status received) and true for 1 (status simulated
     * from recent events).
     */
    public boolean isStateSimulated() {
        return StateSimulated;
    }
    public void setStateSimulated(boolean value) {
        StateSimulated = value;
    }

    ///<summary>
    /// false= El conductor no descansos de 45 horas pendientes de recuperar
    /// true= El conductor tiene descansos de 45 horas pendientes de recuperar
    ///</summary>
    private boolean ReducedPendingRest;
    /**
     * false means the driver has no pending 45-hour rests to recover, and true means at least one
     * is pending.
     */
    public boolean isReducedPendingRest() {
        return ReducedPendingRest;
    }
    public void setReducedPendingRest(boolean value) {
        ReducedPendingRest = value;
    }





    //Metodes amb el nom de la classe (no son constructors): omplen els camps
    public void DriverTachoInfoByVehicle(TachoStatus currentSt, String currentStatusDuration,String driverName,String vehicleName,String dayDrivingTime, String weekDrivingTime, String fortnightDrivingTime, String reducedDailyRest,String reducedPendingHoursRest, String reducedPendingWeeksRest,String dailyFree, String weeklyFree, boolean isCurrentSituationSimulated, boolean reducedPendingRest) {
        // This is an ordinary method with the class's name. new DriverTachoInfoByVehicle() uses
        // the implicit default constructor, leaving strings and CurrentState null and booleans
        // false until this is called on the instance. Arguments are assigned positionally, so a
        // caller that swaps two String arguments compiles without error. dailyFree fills
        // DaylyAvailability, and weeklyFree fills WeeklyAvailability.
        this.CurrentState = currentSt;
        this.CurrentStateDuration = currentStatusDuration;
        this.DriverName = driverName;
        this.VehicleName = vehicleName;
        this.DayDrivingTime = dayDrivingTime;
        this.WeekDrivingTime = weekDrivingTime;
        this.FortnightDrivingTime = fortnightDrivingTime;
        this.ReducedDailyRest = reducedDailyRest;
        this.ReducedPendingHoursRest = reducedPendingHoursRest;
        this.ReducedPendingWeeksRest = reducedPendingWeeksRest;
        this.DaylyAvailability = dailyFree;
        this.WeeklyAvailability = weeklyFree;
        // The booleans are primitives, so they hold false rather than null when never set.
        this.StateSimulated = isCurrentSituationSimulated;
        this.ReducedPendingRest = reducedPendingRest;
    }

    /**
     * Does nothing when called; fields keep their current values.
     */
    public void DriverTachoInfoByVehicle()
    {

    }

}
