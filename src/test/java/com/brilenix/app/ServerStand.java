/*
 * Builds a temporary data directory with the avatar image and a properties file, then starts a
 * BrilenixServerStub on a free loopback port.
 */
package com.brilenix.app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import server.BrilenixServerStub;

/** Starts the server stand-in on a free loopback port with the given data lines. */
final class ServerStand {
    static BrilenixServerStub start(String... lines) throws IOException {
        File dir = Files.createTempDirectory("brilenix-server").toFile();
        Files.copy(new File("stubs/server/avatar.png").toPath(), new File(dir, "avatar.png").toPath());
        File data = new File(dir, "data.properties");
        try (FileWriter writer = new FileWriter(data)) {
            // Every stand accepts "stub-token" and serves avatar.png under /media/; extra lines
            // are appended after.
            writer.write("token=stub-token\nmedia.avatar.png=avatar.png\n");
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
        // Port 0 asks the system for a free port, which port() then reports.
        BrilenixServerStub server = new BrilenixServerStub(0, data);
        server.start();
        return server;
    }

    static String base(BrilenixServerStub server) {
        return "http://127.0.0.1:" + server.port();
    }

    private ServerStand() {
    }
}
