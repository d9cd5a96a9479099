/*
 * Splits a text variant file into gzip-compressed output files, one per chromosome, written beside
 * the input. split reads the input line by line and keeps lines that start with the comment prefix
 * as headers. It sends each data line whose first field names a chromosome to a writer that
 * getWriter opens on first use and caches in a map keyed by chromosome. Each new output file first
 * receives the headers gathered so far, so a header that appears after data lines reaches only
 * files opened later. All writers are closed in a finally block, which also finishes the gzip
 * streams.
 */
package org.lanlatra.variant.orthology.cli;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.lanlatra.io.reader.StreamUtil;

/**
 * Splits a gene variant list into multiple files based on chromosome.  Each
 * file has a decently small number of lines.
 *
 */
class ChromosomeSplitter {

  private Path file;

  private Path dir;

  /**
   * The delimiter and the comment prefix are read when split starts, because the pattern is built
   * then, so their setters must be called before split.
   */
  private String delim = "\t";
  private String comment = "#";

  public ChromosomeSplitter(Path file) {
    this.file = file;
    // The output directory defaults to the input's parent, and setDir changes where files are
    // written.
    this.dir = file.toAbsolutePath().getParent();
  }

  /**
   * Does the work.
   *
   * @throws Exception
   */
  public void split() throws Exception {

    // Only lines whose first field is a one or two digit number, X, Y or M followed by the
    // delimiter are kept; other contigs are dropped. The delimiter is matched literally.
    Pattern pattern = Pattern.compile("^(\\d{1,2}|X|Y|M)" + Pattern.quote(delim) + ".+$");

    Map<String, BufferedWriter> writers = new HashMap<>();
    List<String> headers = new LinkedList<>();

    try {
      Iterator<String> lines = StreamUtil.createStream(file, true);
      while (lines.hasNext()) {
        String line = lines.next();
        if (line == null) continue;
        // Trimming comes before the comment check, so an indented header line still counts as a
        // header.
        line = line.trim();
        if (line.startsWith(comment)) {
          headers.add(line);
          continue;
        }
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
          // For a line "X\t100\t...", group 1 is "X" and the line goes to the file for chrX.
          String chr = matcher.group(1);
          BufferedWriter writer = getWriter(chr, headers, writers);
          writer.write(line);
          writer.newLine();
        }
      }
    } finally {
      close(writers);
    }

  }

  private BufferedWriter getWriter(String chr, List<String> headers, Map<String, BufferedWriter> writers) throws IOException {

    // A cached writer is reused, so each chromosome's file is created only once and is not
    // truncated by a later line.
    if (writers.containsKey(chr)) return writers.get(chr);

    dir.toFile().mkdirs();

    String stub = file.getFileName().toString();
    // For an input named "sample.gvf.gz", ".gz" is stripped to give "sample.gvf", getBaseName
    // gives "sample", and the output becomes "sample-chrX.gvf.gz".
    if (stub.endsWith(".gz")) stub = stub.substring(0, stub.length() - 3);
    stub = FilenameUtils.getBaseName(stub);
    Path out = dir.resolve(stub + "-chr" + chr + ".gvf.gz");

    BufferedWriter writer = new BufferedWriter(
      new OutputStreamWriter(
        new GZIPOutputStream(
          Files.newOutputStream(out))
      ));
    writers.put(chr, writer);

    for (String head : headers) {
      writer.write(head);
      writer.newLine();
    }

    return writer;

  }

  public void close(Map<String, BufferedWriter> writers) throws Exception {
    for (BufferedWriter writer : writers.values()) writer.close();
  }

  public Path getFile() {
    return file;
  }

  public void setFile(Path file) {
    this.file = file;
  }

  public String getDelim() {
    return delim;
  }

  public void setDelim(String delim) {
    this.delim = delim;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Path getDir() {
    return dir;
  }

  public void setDir(Path dir) {
    this.dir = dir;
  }
}
