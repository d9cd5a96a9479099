package org.lanlatra.domain;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

/**
 * An expression quantitative trait locus: a variant (or an interval) that changes the expression
 * of a gene in a tissue.
 */
@RelationshipEntity(type = "EQTL")
public class EQTL extends Entity {

    /**
     * The kind of eQTL.
     */
    public enum Type {
        /** The eQTL is a chromosome interval, not a single variant. */
        INTERVAL
    }

    /**
     * Created up front so setRsId and getRsId work before any variant is linked; the variant only
     * carries the rs id.
     */
    @StartNode
    private Variant variant = new Variant();

    /**
     * Created up front so setGeneId can store the id that values() writes as :END_ID.
     */
    @EndNode
    private Gene gene = new Gene();

    private String variantId;
    private Double pValue;
    private String tissue;
    private Type type;
    private String chr;
    private Long start;
    private Long end;

    @Override
    protected String[] header() {
        // Column order must stay in step with values(); ":START_ID" and ":END_ID" name no id
        // space, so they join on the ids of the Variant and Gene files.
        return new String[] {":START_ID", "variantId", "pValue:double", "tissue", "type", "chr", "start:long",
                "end:long", ":END_ID", ":TYPE"};
    }

    @Override
    protected Object[] values() {
        // The type goes out as its enum name (e.g. INTERVAL), and any unset field as an empty
        // field.
        return new Object[] {getRsId(), variantId, pValue, tissue, type, chr, start, end, gene.getGeneId(), "EQTL"};
    }

    /**
     * @return the rs id of the variant
     */
    public String getRsId() {
        return variant.getRsId();
    }

    /**
     * @param rsId the rs id of the variant
     */
    public void setRsId(String rsId) {
        variant.setRsId(rsId);
    }

    /**
     * @param geneId the Ensembl id of the gene
     */
    public void setGeneId(String geneId) {
        gene.setIdentifier(geneId);
    }

    /**
     * @return the source's variant id, e.g. chr1_64764_C_T_b38
     */
    public String getVariantId() {
        return variantId;
    }

    /**
     * @param variantId the source's variant id
     */
    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    /**
     * @param pValue the p-value
     */
    public void setPValue(Double pValue) {
        this.pValue = pValue;
    }

    /**
     * @return the tissue or sample name
     */
    public String getTissue() {
        return tissue;
    }

    /**
     * @param tissue the tissue or sample name
     */
    public void setTissue(String tissue) {
        this.tissue = tissue;
    }

    /**
     * @param type the type to set
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Sets the interval.
     *
     * @param chr the chromosome
     * @param start the start
     * @param end the end
     */
    public void setInterval(String chr, Long start, Long end) {
        this.chr = chr;
        this.start = start;
        this.end = end;
    }
}
