/*
 * Parses GVF lines into Variant items keyed by rs id, with the location taken from columns 1, 4
 * and 5 and one VariantEffect for each effect on a transcript. Lines without an rs id give null,
 * so StreamReader skips them. The default connector emits each variant followed by its effects,
 * resolving each effect's transcript through the session when one is given.
 */
package org.lanlatra.io.reader;

import java.util.Collection;
import java.util.stream.Stream;

import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Transcript;
import org.lanlatra.domain.Variant;
import org.lanlatra.domain.VariantEffect;
import org.lanlatra.io.connector.Connector;
import org.neo4j.ogm.cypher.ComparisonOperator;
import org.neo4j.ogm.cypher.Filter;

/**
 * Reads the variants of an Ensembl GVF file with their rs ids (Dbxref) and their effects on
 * transcripts (Variant_effect).
 */
class VariantReader extends StreamReader<Variant> {

    VariantReader(ReaderRequest request) {
        super(request, false);
    }

    @Override
    protected Variant parse(String[] fields) {
        if (fields.length < 9) return null;
        String rsId = null;
        String effects = "";
        for (String attribute : fields[8].split(";")) {
            String[] kv = attribute.split("=", 2);
            if (kv.length < 2) continue;
            if ("Dbxref".equals(kv[0])) {
                for (String ref : kv[1].split(",")) {
                    // Keeps the text after the last ':' of each reference; when several start with
                    // "rs", the last one wins.
                    String id = ref.substring(ref.lastIndexOf(':') + 1);
                    if (id.startsWith("rs")) rsId = id;
                }
            } else if ("Variant_effect".equals(kv[0])) {
                effects = kv[1];
            }
        }
        if (rsId == null) return null;
        Variant variant = new Variant(rsId);
        variant.setLocation(fields[0], Long.valueOf(fields[3]), Long.valueOf(fields[4]));
        variant.setSpecies(request.getSpecies());
        for (String effect : effects.split(",")) {
            // <effect> <index> <feature type> <feature id>
            String[] parts = effect.trim().split(" ");
            // Effects on other feature types, or with fewer than four space-separated parts, are
            // dropped; with no Variant_effect attribute the empty string splits into one empty
            // entry that fails this test.
            if (parts.length >= 4 && "transcript".equals(parts[2]))
                variant.getEffects().add(new VariantEffect(variant, parts[0], new Transcript(parts[3])));
        }
        return variant;
    }

    /**
     * @return a connector that gives the variant and its effects; with a session, only the effects
     *         on transcripts that are in the database
     */
    @Override
    public Connector<Variant, Entity> getDefaultConnector() {
        return (variant, session) -> Stream.concat(Stream.of(variant), variant.getEffects().stream()
                .flatMap(effect -> {
                    if (session == null) return Stream.of(effect);
                    // Depth 0 loads the matching Transcript nodes without their relationships;
                    // each transcript found yields a new VariantEffect, so one parsed effect can
                    // become none or several.
                    Collection<Transcript> found = session.loadAll(Transcript.class, new Filter("transcriptId",
                            ComparisonOperator.EQUALS, effect.getTranscript().getTranscriptId()), 0);
                    if (found == null) return Stream.empty();
                    return found.stream().map(t -> new VariantEffect(variant, effect.getSequenceVariant(), t));
                }));
    }
}
