package com.me.itomagent.centralserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for the agent's central server, which is not rebuilt: it receives each message that the
 * agent's link posts and hands it on, one line a message (main prints them). Its argument is the port.
 */
public class CentralServer {

	public static HttpServer start(int port, Consumer<String> messages) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try (InputStream body = exchange.getRequestBody()) {
				messages.accept(new String(body.readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8060, System.out::println);
	}
}
