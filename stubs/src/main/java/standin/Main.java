// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server with the plug-in in the run folder given (default "run") and reads
 * its console: "load X Z" loads chunk X,Z of the world, "stop" stops, any other line is a command.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            String command = line;
            try {
                if (words[0].isEmpty()) {
                    continue;
                } else if (words[0].equals("load") && words.length == 3) {
                    int x = Integer.parseInt(words[1]);
                    int z = Integer.parseInt(words[2]);
                    server.callOnMain(() -> server.getWorld("world").getChunkAt(x, z));
                    System.out.println("Loaded chunk " + x + "," + z + " of world");
                } else {
                    server.callOnMain(() -> server.dispatchCommand(server.getConsoleSender(), command));
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        server.stop();
    }
}
