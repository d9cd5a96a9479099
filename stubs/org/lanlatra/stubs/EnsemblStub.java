/*
 * Stand-in for the Ensembl REST service (its homology endpoint), which cannot be reached here. It
 * answers GET /homology/id/{geneId} from a tab-separated file of ortholog pairs: gene id, ortholog
 * gene id, target species, target taxon. Not part of the program.
 */
package org.lanlatra.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in: {@code EnsemblStub <port> <pairs file>}.
 */
public class EnsemblStub {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @param pairs the ortholog pairs
     * @return the running server; stop it when done
     * @throws IOException if the pairs cannot be read or the port is taken
     */
    public static HttpServer start(int port, Path pairs) throws IOException {
        Map<String, List<String[]>> orthologs = new HashMap<>();
        for (String line : Files.readAllLines(pairs)) {
            String[] f = line.split("\t");
            if (f.length >= 4) orthologs.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/homology/id/", exchange -> {
            String gene = exchange.getRequestURI().getPath().substring("/homology/id/".length());
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                params.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            ObjectNode body = mapper.createObjectNode();
            int status = 200;
            if (!orthologs.containsKey(gene)) {
                status = 400;
                body.put("error", "ID '" + gene + "' not found");
            } else {
                ObjectNode entry = body.putArray("data").addObject().put("id", gene);
                ArrayNode homologies = entry.putArray("homologies");
                String species = params.get("target_species");
                String taxon = params.get("target_taxon");
                for (String[] f : orthologs.get(gene)) {
                    if (species != null && !species(species).equals(species(f[2]))) continue;
                    if (taxon != null && !taxon.equals(f[3])) continue;
                    // The type parameter only labels each homology here and filters nothing,
                    // unlike Ensembl, which uses it to choose orthologues or paralogues and
                    // reports types such as ortholog_one2one.
                    ObjectNode h = homologies.addObject().put("type", params.getOrDefault("type", "orthologues"));
                    if ("full".equals(params.get("format"))) {
                        h.putObject("source").put("id", gene);
                        h.putObject("target").put("id", f[1]).put("species", f[2]).put("taxon_id", Integer.parseInt(f[3]));
                    } else {
                        h.put("id", f[1]).put("species", f[2]);
                    }
                }
            }
            byte[] bytes = mapper.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Species names as "Mus musculus" or "mus_musculus". */
    private static String species(String name) {
        return name.trim().replace(' ', '_').toLowerCase();
    }

    /**
     * @param args the port and the pairs file
     * @throws IOException if the stand-in cannot start
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Ensembl stand-in is listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
