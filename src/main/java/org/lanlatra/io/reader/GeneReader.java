/*
 * Turns GTF gene and transcript lines into Gene and Transcript items, skipping other feature types
 * and lines with fewer than nine columns. The genes map lives as long as the reader, so a
 * transcript shares the Gene object of a gene line read before it, or gets a bare Gene made from
 * its gene id when none was read.
 */
package org.lanlatra.io.reader;

import java.util.HashMap;
import java.util.Map;

import org.lanlatra.domain.Gene;
import org.lanlatra.domain.GeneticEntity;
import org.lanlatra.domain.Transcript;

/**
 * Reads the gene and transcript lines of an Ensembl GTF file; each transcript knows its gene.
 */
class GeneReader extends StreamReader<GeneticEntity> {

    private final Map<String, Gene> genes = new HashMap<>();

    GeneReader(ReaderRequest request) {
        super(request, false);
    }

    @Override
    protected GeneticEntity parse(String[] fields) {
        if (fields.length < 9) return null;
        Map<String, String> attributes = new HashMap<>();
        for (String attribute : fields[8].split(";")) {
            // An attribute looks like gene_id "X"; splitting at the first space and dropping the
            // quotes stores gene_id mapped to X.
            String[] kv = attribute.trim().split(" ", 2);
            if (kv.length == 2) attributes.put(kv[0], kv[1].replace("\"", ""));
        }
        GeneticEntity entity;
        if ("gene".equals(fields[2])) {
            Gene gene = new Gene(attributes.get("gene_id"));
            gene.setName(attributes.get("gene_name"));
            genes.put(gene.getGeneId(), gene);
            entity = gene;
        } else if ("transcript".equals(fields[2])) {
            Transcript transcript = new Transcript(attributes.get("transcript_id"));
            transcript.setGene(genes.computeIfAbsent(attributes.get("gene_id"), Gene::new));
            entity = transcript;
        } else {
            return null;
        }
        // GTF columns 1, 4 and 5 hold the sequence name, start and end; a non-numeric start or end
        // throws NumberFormatException.
        entity.setLocation(fields[0], Long.valueOf(fields[3]), Long.valueOf(fields[4]));
        entity.setSpecies(request.getSpecies());
        return entity;
    }
}
