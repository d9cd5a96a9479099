package org.lanlatra.io.reader;

import java.util.ArrayList;
import java.util.List;

import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Homolog;
import org.lanlatra.domain.HomologGene;
import org.lanlatra.io.connector.Connector;

/**
 * Reads homologene.data: HID, taxon id, gene (locus) id, symbol, protein gi, accession.
 */
class HomologeneReader extends StreamReader<HomologGene> {

    HomologeneReader(ReaderRequest request) {
        super(request, false);
    }

    @Override
    protected HomologGene parse(String[] fields) {
        // Lines with fewer than four columns are skipped.
        if (fields.length < 4) return null;
        HomologGene gene = new HomologGene();
        gene.setHid(Integer.parseInt(fields[0]));
        gene.setTaxon(Integer.parseInt(fields[1]));
        gene.setLocusId(fields[2]);
        gene.setSymbol(fields[3]);
        return gene;
    }

    /**
     * @return a connector that gives each gene and a homolog to every earlier gene of its group; the
     *         groups must come one after another, as in homologene.data
     */
    @Override
    public Connector<HomologGene, Entity> getDefaultConnector() {
        // The group state belongs to this connector, so each read needs its own.
        List<HomologGene> group = new ArrayList<>();
        return (gene, session) -> {
            // A new HID starts a new group. A group split apart in the file starts again without
            // its earlier members.
            if (!group.isEmpty() && group.get(0).getHid() != gene.getHid()) group.clear();
            List<Entity> ret = new ArrayList<>();
            ret.add(gene);
            // Each pair is made once: a group of three gives 0, 1 and 2 homologs, which is three
            // pairs.
            for (HomologGene earlier : group) ret.add(new Homolog(earlier.getGeneId(), gene.getHid(), gene.getGeneId()));
            group.add(gene);
            return ret.stream();
        };
    }
}
