package org.lanlatra.domain;

/**
 * One row of homologene.data: a gene of one taxon in a homology group (HID). It is not stored
 * itself: the Homologene connector links the genes of a group with {@link Homolog}s.
 */
public class HomologGene extends GeneticEntity {

    private int hid;
    private int taxon;
    private String locusId;
    private String symbol;
    private String geneId;

    /**
     * No NodeEntity or RelationshipEntity annotation is present, so isNode() and isRelationship()
     * are both false.
     */
    @Override
    protected String[] header() {
        return new String[] {"hid", "taxon", "locusId", "symbol", "geneId"};
    }

    @Override
    protected Object[] values() {
        return new Object[] {hid, taxon, locusId, symbol, geneId};
    }

    /**
     * @return the Ensembl gene id, null while unmapped
     */
    @Override
    public String getGeneId() {
        // Null until HomologFunction maps the symbol; it stays null when the symbol or taxon is
        // unknown.
        return geneId;
    }

    /**
     * @param geneId the Ensembl gene id to set
     */
    public void setGeneId(String geneId) {
        this.geneId = geneId;
    }

    @Override
    public String getIdentifier() {
        // The bulk id is the gene id, so it is null while unmapped, as is getGeneId().
        return geneId;
    }

    @Override
    public void setIdentifier(String identifier) {
        this.geneId = identifier;
    }

    /**
     * @return the homology group id
     */
    public int getHid() {
        return hid;
    }

    /**
     * @param hid the homology group id
     */
    public void setHid(int hid) {
        // hid and taxon are ints, so an unset one reads as 0, not null.
        this.hid = hid;
    }

    /**
     * @return the NCBI taxon id
     */
    public int getTaxon() {
        return taxon;
    }

    /**
     * @param taxon the NCBI taxon id
     */
    public void setTaxon(int taxon) {
        this.taxon = taxon;
    }

    /**
     * @param locusId the NCBI gene (locus) id
     */
    public void setLocusId(String locusId) {
        this.locusId = locusId;
    }

    /**
     * @return the gene symbol
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * @param symbol the gene symbol
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
