// Stand-in for the DocPal workflow server: answers the policy's decisions from stubs/workflow.properties.
package com.galbedex.docpal.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WorkflowServer {
    public static void main(String[] args) throws IOException {
        WorkflowServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/docpal/decision/", WorkflowServer::decide);
        server.createContext("/api/nuxeo/user/clearance/", exchange -> WorkflowServer.send(exchange, 200, WorkflowServer.data()
                .getProperty("user." + exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()), "")));
        server.start();
        return server;
    }

    private static Properties data() throws IOException {
        Properties data = new Properties();
        try (FileReader reader = new FileReader("stubs/workflow.properties", StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        return data;
    }

    private static Double rank(Properties data, Object level) {
        String rank = data.getProperty("level." + level);
        return rank == null ? null : Double.valueOf(rank);
    }

    private static Double parse(Object rank) {
        return "".equals(rank) ? null : Double.valueOf(rank.toString());
    }

    private static void decide(HttpExchange exchange) throws IOException {
        Properties data = WorkflowServer.data();
        ObjectMapper objectMapper = new ObjectMapper();
        Map<?, ?> body = objectMapper.readValue(exchange.getRequestBody(), Map.class);
        Map<?, ?> variables = (Map<?, ?>) body.get("variables");
        Object answer;
        switch (exchange.getRequestURI().getPath() + " " + body.get("decisionKey")) {
            case "/api/docpal/decision/single clearanceMapping":
                answer = Collections.singletonMap("result", WorkflowServer.rank(data, variables.get("clearanceLevel")));
                break;
            case "/api/docpal/decision/single clearanceLevel":
                Double document = WorkflowServer.parse(variables.get("documentClearance"));
                Double user = WorkflowServer.parse(variables.get("userClearance"));
                answer = Collections.singletonMap("accessGrant", document == null || user != null && user >= document);
                break;
            case "/api/docpal/decision/multiple clearanceAvailable":
                Double maximum = WorkflowServer.rank(data, variables.get("clearanceLevel"));
                List<Map<String, String>> levels = new ArrayList<>();
                for (String name : data.stringPropertyNames()) {
                    String level = name.substring(name.indexOf('.') + 1);
                    Double rank = WorkflowServer.rank(data, level);
                    if (name.startsWith("level.") && (rank < 0 || maximum != null && rank <= maximum)) {
                        levels.add(Collections.singletonMap("result", level));
                    }
                }
                answer = levels;
                break;
            default:
                WorkflowServer.send(exchange, 404, "");
                return;
        }
        WorkflowServer.send(exchange, 200, objectMapper.writeValueAsString(answer));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.sendResponseHeaders(status, 0);
        try (exchange) {
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
