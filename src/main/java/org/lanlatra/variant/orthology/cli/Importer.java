/*
 * Imports one file of genetic entities into a Neo4j graph through an OGM session and times the
 * work in chunks. run and dryRun both go through the private run method. That method checks that
 * the file is supported, gets a reader and its default connector, and hands both to a chunked
 * import manager whose progress callback feeds the inherited timer. Every failure is caught and
 * printed rather than thrown, so a caller gets no signal that the import failed.
 */
package org.lanlatra.variant.orthology.cli;

import java.nio.file.Files;
import java.nio.file.Path;

import org.lanlatra.domain.Entity;
import org.lanlatra.domain.GeneticEntity;
import org.lanlatra.io.Timer;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.variant.orthology.imp.AbstractImportManager;
import org.lanlatra.variant.orthology.transaction.ChunkedImportManager;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.SessionFactory;

/**
 * Imports a file of genetic entities into the graph database.
 *
 */
public class Importer extends Timer {

  private String species;
  private Path file;
  private SessionFactory factory;
  private int chunkSize;
  private boolean delete;

  public Importer(String species, Path file, SessionFactory factory, int chunkSize, boolean delete) {
    this.species = species;
    this.file = file;
    this.factory = factory;
    this.chunkSize = chunkSize;
    setTimedChunkSize(chunkSize);
    this.delete = delete;
  }

  public void dryRun() {
    run(true);
  }

  public void run() {
    run(false);
  }

  private void run(boolean dry) {

    try {
      if (!ReaderFactory.isSupported(new ReaderRequest(species, file))) {
        throw new IllegalArgumentException(file + " is not supported!");
      }
      StreamReader<GeneticEntity> reader = ReaderFactory.getReader(new ReaderRequest(species, file));
      reader.setChunkSize(chunkSize);
      // the connector contains the criteria for merging into the graph database
      Connector<GeneticEntity, Entity> connector = reader.getDefaultConnector();

      // A dry run opens no session, so the manager receives null and relies on its dry-run flag.
      Session session = dry ? null : factory.openSession();
      AbstractImportManager<GeneticEntity> man = new ChunkedImportManager<>(session, connector);
      man.setDryRun(dry);
      // Each progress report from saveAll is passed to time, which drives the timing that is
      // printed afterwards.
      man.saveAll(reader, info -> time(info));

      System.out.println("Finshed importing '" + file.getFileName() + "' in " + getFormattedTime());

      // The input file is deleted only after a real import returns without an exception.
      if (delete && !dry) Files.delete(file);

    } catch (Throwable e) {
      // Any Throwable, including an unsupported file, ends here after logging, and the input file
      // is then kept.
      System.out.println("Cannot process file " + file.getFileName());
      System.out.println(e.getMessage());
      e.printStackTrace(System.err);
    }
  }

}
