/*
 * Vehicle route reply with the same three fields as the between-dates reply: a ResponseSummary, a
 * VehiclePosition array and a VehicleStopActivity array. It has only a constructor that sets all
 * three.
 */
package com.selritia.fleetservices;

public class GetVehicleRouteResponse {
        //ResponseSummary del servidor
        public ResponseSummary getResponseSummary() {
            return responseSummary;
        }
        public void setResponseSummary(ResponseSummary responseSummary) {
            this.responseSummary = responseSummary;
        }
        private ResponseSummary responseSummary;


        //VehiclePosition
        public VehiclePosition[] getPositions() {
            return positions;
        }
        public void setPositions(VehiclePosition[] positions) {
            this.positions = positions;
        }
        /**
         * Held by reference, so the getter returns this same array.
         */
        private VehiclePosition[] positions;


        //VehicleStopActivity
        public VehicleStopActivity[] getStops() {
            return stops;
        }
        public void setStops(VehicleStopActivity[] stops) {
            this.stops = stops;
        }
        private VehicleStopActivity[] stops;



        //Constructor
        public GetVehicleRouteResponse(ResponseSummary responseSummary, VehiclePosition[] _positions, VehicleStopActivity[] _stops)
        {
            // No null checks, so any part missing from the reply stays null.
            this.responseSummary = responseSummary;
            this.positions = _positions;
            this.stops = _stops;
        }


}
