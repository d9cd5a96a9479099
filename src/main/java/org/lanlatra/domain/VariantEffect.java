package org.lanlatra.domain;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

/**
 * The effect of a variant on a transcript, e.g. intron_variant.
 */
@RelationshipEntity(type = "VARIANT_EFFECT")
public class VariantEffect extends Entity {

    @StartNode
    private Variant variant;

    @EndNode
    private Transcript transcript;

    private String sequenceVariant;

    /**
     * An effect without values.
     */
    public VariantEffect() {
    }

    /**
     * @param variant the variant
     * @param sequenceVariant the effect
     * @param transcript the transcript
     */
    public VariantEffect(Variant variant, String sequenceVariant, Transcript transcript) {
        this.variant = variant;
        this.sequenceVariant = sequenceVariant;
        this.transcript = transcript;
    }

    @Override
    protected String[] header() {
        return new String[] {":START_ID", "sequenceVariant", ":END_ID", ":TYPE"};
    }

    @Override
    protected Object[] values() {
        // Needs both the variant and the transcript, as built by the three-argument constructor.
        // Their ids become the start and end of the line.
        return new Object[] {variant.getRsId(), sequenceVariant, transcript.getTranscriptId(), "VARIANT_EFFECT"};
    }

    /**
     * @return the effect, e.g. intron_variant
     */
    public String getSequenceVariant() {
        return sequenceVariant;
    }

    /**
     * @return the transcript
     */
    public Transcript getTranscript() {
        return transcript;
    }
}
