// Stand-in for the fleet services SOAP web service that Call talks to, which can't be had here:
// a small JDK-only server that answers every operation Call sends from the data file beside it
// (fleet-data.xml). It checks logins and credentials keys, filters by vehicle and day, stores the
// messages sent and the push registrations. Days in the data are relative to the day it starts.
// Start: java stubs/fleetserver/FleetServer.java [port] [data file]
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FleetServer {

    static final String NAMESPACE = "http://www.selritia.es";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final LocalDate today = LocalDate.now();
    private final Map<String, Element> users = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    /** Push registration ids, by user login. */
    private final Map<String, Set<String>> registrations = new HashMap<>();
    /** Messages sent through sendMessage, by plate: time, then text. */
    private final Map<String, List<String[]>> sentMessages = new HashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        File data = new File(args.length > 1 ? args[1] : "stubs/fleetserver/fleet-data.xml");
        FleetServer server = new FleetServer(data);
        System.out.println("Fleet services stand-in on " + server.start(port));
    }

    public FleetServer(File data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element fleet = factory.newDocumentBuilder().parse(data).getDocumentElement();
        for (Element user : children(fleet, "user")) {
            users.put(user.getAttribute("login"), user);
        }
    }

    /** Listens on loopback; port 0 takes a free one. Returns the service URL. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/FleetServices.asmx";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Set<String> registrations(String login) {
        return new LinkedHashSet<>(registrations.getOrDefault(login, Collections.emptySet()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = children(request.getDocumentElement(), "Body").get(0);
            Element operation = children(body, null).get(0);
            synchronized (this) {
                reply = envelope("<" + operation.getLocalName() + "Response xmlns=\"" + NAMESPACE + "\"><"
                        + operation.getLocalName() + "Result>" + answer(operation) + "</"
                        + operation.getLocalName() + "Result></" + operation.getLocalName() + "Response>");
            }
        } catch (Exception e) {
            status = 500;
            reply = envelope("<v:Fault><faultcode>v:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></v:Fault>");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Element operation) {
        String name = operation.getLocalName();
        if (name.equals("getCredentials")) {
            Element user = users.get(param(operation, "UserLogin"));
            if (user == null || !user.getAttribute("password").equals(param(operation, "UserPassword"))) {
                return summary("AuthenticationError", "Usuario o contraseña incorrectos");
            }
            String key = UUID.randomUUID().toString();
            keys.put(key, user.getAttribute("login"));
            return summary("Success", "") + element("AppKey", key);
        }
        Element credentials = children(operation, "Credentials").isEmpty() ? null : children(operation, "Credentials").get(0);
        String login = credentials == null ? null : keys.get(param(credentials, "AppKey"));
        boolean flat = name.equals("setFCMRegistration") || name.equals("sendMessage");
        if (login == null) {
            return flat ? status("AuthenticationError", "Credenciales no válidas") : summary("AuthenticationError", "Credenciales no válidas");
        }
        Element user = users.get(login);
        try {
            switch (name) {
                case "getVehicles":
                    return summary("Success", "") + group("Vehicles", vehicleInfos(children(user, "vehicle")));
                case "setFCMRegistration":
                    Set<String> ids = registrations.computeIfAbsent(login, k -> new LinkedHashSet<>());
                    if (Boolean.parseBoolean(param(operation, "Unsubscribe"))) {
                        ids.remove(param(operation, "RegistrationId"));
                    } else {
                        ids.add(param(operation, "RegistrationId"));
                    }
                    return status("Success", "");
                case "getVehicleGroupPositions":
                    return groupPositions(user, param(operation, "Group"));
                default:
                    return vehicleOperation(name, operation, vehicle(user, param(operation, "Vehicle")));
            }
        } catch (IllegalArgumentException badRequest) {
            return flat ? status("BadRequest", badRequest.getMessage()) : summary("BadRequest", badRequest.getMessage());
        }
    }

    private String vehicleOperation(String name, Element operation, Element vehicle) {
        String plate = vehicle.getAttribute("plate");
        switch (name) {
            case "getVehiclePosition": {
                List<Element> positions = sorted(children(vehicle, "position"));
                // A vehicle that never sent a position gets the empty default one.
                return summary("Success", "") + group("VehiclePosition", positions.isEmpty()
                        ? position(null) : position(positions.get(positions.size() - 1)));
            }
            case "getVehicleRoute": {
                LocalDate day = day(param(operation, "RouteDate"));
                return summary("Success", "") + group("Positions", positions(onDay(children(vehicle, "position"), day, day)))
                        + group("Stops", stops(onDay(children(vehicle, "stop"), day, day)));
            }
            case "getVehicleRouteBetweenDates": {
                LocalDateTime from = localTime(param(operation, "startDate"));
                LocalDateTime to = localTime(param(operation, "endDate"));
                List<Element> positions = new ArrayList<>();
                for (Element position : sorted(children(vehicle, "position"))) {
                    if (!time(position, "time").isBefore(from) && !time(position, "time").isAfter(to)) {
                        positions.add(position);
                    }
                }
                List<Element> stops = new ArrayList<>();
                for (Element stop : sorted(children(vehicle, "stop"))) {
                    if (!time(stop, "to").isBefore(from) && !time(stop, "from").isAfter(to)) {
                        stops.add(stop);
                    }
                }
                return summary("Success", "") + group("Positions", positions(positions)) + group("Stops", stops(stops));
            }
            case "getVehicleNotifications":
            case "getVehicleMessages": {
                boolean messages = name.equals("getVehicleMessages");
                LocalDate from = day(param(operation, "TimeFrom"));
                LocalDate to = day(param(operation, "TimeTo"));
                List<String[]> rows = new ArrayList<>();
                for (Element item : onDay(children(vehicle, messages ? "message" : "notification"), from, to)) {
                    rows.add(new String[] {format(time(item, "time")), item.getAttribute("text"),
                            messages ? item.getAttribute("fromVehicle") : item.getAttribute("type")});
                }
                if (messages) {
                    for (String[] sent : sentMessages.getOrDefault(plate, Collections.emptyList())) {
                        LocalDate sentDay = LocalDate.parse(sent[0].substring(0, 10));
                        if (!sentDay.isBefore(from) && !sentDay.isAfter(to)) {
                            rows.add(new String[] {sent[0], sent[1], "false"});
                        }
                    }
                }
                rows.sort((a, b) -> a[0].compareTo(b[0]));
                StringBuilder items = new StringBuilder();
                for (String[] row : rows) {
                    items.append(group(messages ? "VehicleMessage" : "VehicleNotification", element("Text", row[1])
                            + element("Time", row[0]) + element(messages ? "FromVehicle" : "Type", row[2])));
                }
                return summary("Success", "") + group(messages ? "Messages" : "Notifications", items.toString());
            }
            case "getVehicleServices": {
                LocalDate day = day(param(operation, "ServicesDate"));
                StringBuilder items = new StringBuilder();
                for (Element service : onDay(children(vehicle, "service"), day, day)) {
                    items.append(group("VehicleService", element("Place", service.getAttribute("place"))
                            + element("Reference", service.getAttribute("reference"))
                            + element("Time", format(time(service, "time")))
                            + element("ServiceStatus", service.getAttribute("status"))));
                }
                return summary("Success", "") + group("Services", items.toString());
            }
            case "sendMessage":
                if (!Boolean.parseBoolean(vehicle.getAttribute("driverApp"))) {
                    return status("ServerError", "Token FCM no existe");
                }
                sentMessages.computeIfAbsent(plate, k -> new ArrayList<>())
                        .add(new String[] {format(LocalDateTime.now()), param(operation, "Message")});
                return status("Success", "");
            case "getDriverTachoInfoByVehicle": {
                List<Element> tachos = children(vehicle, "tacho");
                if (tachos.isEmpty()) {
                    throw new IllegalArgumentException("Sin tacógrafo: " + plate);
                }
                Element tacho = tachos.get(0);
                StringBuilder info = new StringBuilder(element("CurrentState", tacho.getAttribute("state")));
                for (String field : new String[] {"CurrentStateDuration", "DriverName", "VehicleName", "DayDrivingTime",
                        "WeekDrivingTime", "FortnightDrivingTime", "ReducedDailyRest", "ReducedPendingHoursRest",
                        "ReducedPendingWeeksRest", "DaylyAvailability", "WeeklyAvailability", "StateSimulated",
                        "ReducedPendingRest"}) {
                    String value = field.equals("DriverName") ? vehicle.getAttribute("driver")
                            : field.equals("VehicleName") ? vehicle.getAttribute("name") : tacho.getAttribute(field);
                    info.append(element(field, value));
                }
                return summary("Success", "") + group("DriverTachoInfo", info.toString());
            }
            case "getVehicleRouteStartStopActivity": {
                LocalDate day = day(param(operation, "RouteDate"));
                double km = 0;
                Duration total = Duration.ZERO;
                StringBuilder segments = new StringBuilder();
                for (Element segment : onDay(children(vehicle, "segment"), day, day)) {
                    Duration length = Duration.between(time(segment, "from"), time(segment, "to"));
                    km += Double.parseDouble(segment.getAttribute("km"));
                    total = total.plus(length);
                    segments.append(group("SegmentInfo", element("Km", segment.getAttribute("km"))
                            + element("TimeDifference", hours(length)) + element("OnRoute", segment.getAttribute("onRoute"))
                            + location("StartLocation", segment, "start", time(segment, "from"))
                            + location("StopLocation", segment, "stop", time(segment, "to"))));
                }
                return summary("Success", "") + group("ActivityInfo", element("VehicleName", vehicle.getAttribute("name"))
                        + element("DriverName", vehicle.getAttribute("driver")) + element("TotalKm", String.valueOf(Math.round(km * 100) / 100.0))
                        + element("TotalTime", hours(total))) + group("Segments", segments.toString());
            }
            default:
                throw new IllegalArgumentException("Operación desconocida: " + name);
        }
    }

    /** Group "" is every vehicle of the user; positions and infos go in the same order. */
    private String groupPositions(Element user, String group) {
        List<Element> vehicles = new ArrayList<>();
        StringBuilder positions = new StringBuilder();
        for (Element vehicle : children(user, "vehicle")) {
            List<Element> sorted = sorted(children(vehicle, "position"));
            if ((group.isEmpty() || group.equals(vehicle.getAttribute("group"))) && !sorted.isEmpty()) {
                vehicles.add(vehicle);
                positions.append(group("VehiclePosition", position(sorted.get(sorted.size() - 1))));
            }
        }
        if (vehicles.isEmpty()) {
            throw new IllegalArgumentException("Grupo sin posiciones: " + group);
        }
        return summary("Success", "") + group("Positions", positions.toString()) + group("Vehicles", vehicleInfos(vehicles));
    }

    private static String vehicleInfos(List<Element> vehicles) {
        StringBuilder items = new StringBuilder();
        for (Element vehicle : vehicles) {
            items.append(group("VehicleInfo", element("Name", vehicle.getAttribute("name"))
                    + element("LicensePlate", vehicle.getAttribute("plate")) + element("Group", vehicle.getAttribute("group"))));
        }
        return items.toString();
    }

    private String positions(List<Element> positions) {
        StringBuilder items = new StringBuilder();
        for (Element position : positions) {
            items.append(group("VehiclePosition", position(position)));
        }
        return items.toString();
    }

    /** null gives the default position of a vehicle that never sent one. */
    private String position(Element p) {
        return element("posDate", p == null ? "0001-01-01T00:00:00" : format(time(p, "time")))
                + element("Latitude", p == null ? "0" : p.getAttribute("lat"))
                + element("Longitude", p == null ? "0" : p.getAttribute("lon"))
                + element("Speed", p == null ? "0" : p.getAttribute("speed"))
                + element("Course", p == null ? "0" : p.getAttribute("course"))
                + element("MDTStatus", p == null ? "Unknown" : p.getAttribute("status"))
                + element("Km", p == null ? "0" : p.getAttribute("km"))
                + element("Ignition", p == null ? "false" : p.getAttribute("ignition"))
                + element("ValidGPS", p == null ? "false" : p.getAttribute("gps"))
                + element("Accuracy", p == null ? "0" : p.getAttribute("accuracy"));
    }

    private String stops(List<Element> stops) {
        StringBuilder items = new StringBuilder();
        for (Element stop : stops) {
            items.append(group("VehicleStopActivity", element("stopInitDate", format(time(stop, "from")))
                    + element("stopEndDate", format(time(stop, "to"))) + element("Latitude", stop.getAttribute("lat"))
                    + element("Longitude", stop.getAttribute("lon"))));
        }
        return items.toString();
    }

    private static String location(String name, Element segment, String prefix, LocalDateTime when) {
        return group(name, element("Latitude", segment.getAttribute(prefix + "Lat"))
                + element("Longitude", segment.getAttribute(prefix + "Lon"))
                + element("Address", segment.getAttribute(prefix + "Address"))
                + element("Poi", segment.getAttribute(prefix + "Poi")) + element("Date", format(when)));
    }

    private static String hours(Duration length) {
        long seconds = length.getSeconds();
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private Element vehicle(Element user, String plate) {
        for (Element vehicle : children(user, "vehicle")) {
            if (vehicle.getAttribute("plate").equals(plate)) {
                return vehicle;
            }
        }
        throw new IllegalArgumentException("Vehículo desconocido: " + plate);
    }

    /** The item's day, written as days from the day the server started, with its time. */
    private LocalDateTime time(Element item, String attribute) {
        return today.plusDays(Long.parseLong(item.getAttribute("day"))).atTime(LocalTime.parse(item.getAttribute(attribute)));
    }

    private List<Element> onDay(List<Element> items, LocalDate from, LocalDate to) {
        List<Element> found = new ArrayList<>();
        for (Element item : sorted(items)) {
            LocalDate day = today.plusDays(Long.parseLong(item.getAttribute("day")));
            if (!day.isBefore(from) && !day.isAfter(to)) {
                found.add(item);
            }
        }
        return found;
    }

    private List<Element> sorted(List<Element> items) {
        List<Element> copy = new ArrayList<>(items);
        String attribute = !copy.isEmpty() && copy.get(0).hasAttribute("from") ? "from" : "time";
        copy.sort((a, b) -> time(a, attribute).compareTo(time(b, attribute)));
        return copy;
    }

    /** The calendar day that a date or date-time was written for, whatever offset follows. */
    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.substring(0, 10));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Fecha no válida: " + text);
        }
    }

    private static LocalDateTime localTime(String text) {
        try {
            return LocalDateTime.parse(text.substring(0, 19));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Fecha no válida: " + text);
        }
    }

    private static String format(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).format(TIME);
    }

    private static String summary(String status, String fault) {
        return group("ResponseSummary", status(status, fault));
    }

    private static String status(String status, String fault) {
        return element("StatusCode", status) + element("FaultReason", fault);
    }

    /** An element holding text; empty text gives an empty element. */
    private static String element(String name, String text) {
        return group(name, escape(text));
    }

    /** An element holding the XML of its children. */
    private static String group(String name, String content) {
        return content.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + content + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>"
                + body + "</v:Body></v:Envelope>";
    }

    private static String param(Element parent, String name) {
        List<Element> found = children(parent, name);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("Falta " + name);
        }
        return found.get(0).getTextContent();
    }

    /** Child elements by local name (any name for null). */
    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if (name == null || name.equals(local)) {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }
}
