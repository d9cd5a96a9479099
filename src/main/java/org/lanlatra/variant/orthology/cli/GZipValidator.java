package org.lanlatra.variant.orthology.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * This goes through all the gzip file in a directory and lists the ones that are corrupted.
 *
 */
public class GZipValidator {

  private Path dir;

  private Consumer<String> out;

  public GZipValidator() {
    // This constructor never checks that the current directory exists, unlike init.
    out = s -> System.out.println(s);
    dir = Paths.get(".");
  }

  public GZipValidator(Consumer<String> out, String sdir) {
    init(out, sdir);
  }

  public void init(Consumer<String> out, String sdir) {
    this.out = out;

    dir = Paths.get(sdir);
    if (!Files.exists(dir)) throw new IllegalArgumentException(dir + " does not exist!");
  }

  /**
   * Returns false for an empty directory, and also when any entry is not a regular ".gz" file,
   * because those entries return false too.
   */
  public boolean validate() throws UnsupportedOperationException, IOException {
    out.accept("Validating " + dir);
    try (Stream<Path> files = Files.list(dir)) {
      if (files.count() < 1) {
        out.accept("No files in " + dir);
        return false;
      }
    }

    // Every file is checked and reported, also after the first one that is not valid.
    boolean ok;
    try (Stream<Path> files = Files.list(dir)) {
      ok = files.map(p -> validate(p)).reduce(true, Boolean::logicalAnd);
    }
    out.accept("Completed");
    return ok;
  }

  public boolean validate(Path p) throws UnsupportedOperationException {
    if (!Files.isRegularFile(p)) return false;
    String name = p.getFileName().toString().toLowerCase();
    if (!name.endsWith(".gz")) return false;

    boolean isValid = true;
    try (InputStream in = new GZIPInputStream(Files.newInputStream(p))) {
      byte[] b = new byte[4096];
      while (in.read(b) > 0) ; // dumps the bytes to memory - not the best
    } catch (IOException e) {
      isValid = false;
    }

    if (!isValid) {
      out.accept("ERR " + p.getFileName() + " is not a valid gzip.");
      return false;
    } else {
      out.accept(p.getFileName() + " is valid.");
    }

    return true;
  }

}
