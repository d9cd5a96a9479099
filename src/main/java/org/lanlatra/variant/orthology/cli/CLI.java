/*
 * Parses Apache Commons CLI options and runs one job: gzip validation, listing inputs, counting
 * entities, writing bulk import files, or importing straight into Neo4j through an OGM
 * SessionFactory. main parses the arguments, and run expands the -i glob into paths and checks
 * each one before choosing count, bulk or import mode. In bulk mode an ExportBuilder gets a chunk
 * size and an exporter lambda (peaks, steps, orthologs, homologs or eQTLs) picked by switch, plus
 * optional overlap or step connectors, and then export runs over the inputs. All messages go
 * through the shared static stream out. main ends the JVM through System.exit, while testRun calls
 * run without exiting.
 */
package org.lanlatra.variant.orthology.cli;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.lanlatra.domain.EQTL;
import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Gene;
import org.lanlatra.domain.Homolog;
import org.lanlatra.domain.HomologGene;
import org.lanlatra.domain.Ortholog;
import org.lanlatra.domain.Peak;
import org.lanlatra.domain.Variant;
import org.lanlatra.io.DirectSave;
import org.lanlatra.io.Timer;
import org.lanlatra.io.connector.Connector;
import org.lanlatra.io.connector.EQTLFunction;
import org.lanlatra.io.connector.HomologFunction;
import org.lanlatra.io.connector.OverlapConnector;
import org.lanlatra.io.connector.StepConnector;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.io.writer.ExportBuilder;
import org.lanlatra.variant.orthology.ensembl.EnsemblException;
import org.lanlatra.variant.orthology.ensembl.EnsemblRequest;
import org.lanlatra.variant.orthology.ensembl.EnsemblResponse;
import org.lanlatra.variant.orthology.ensembl.EnsemblRestService;
import org.neo4j.ogm.config.Configuration;
import org.neo4j.ogm.session.Session;
import org.neo4j.ogm.session.SessionFactory;

/**
 * Main CLI for importing some test data into gene and variants into Neo4j.
 */
public class CLI {

	/**
	 * Shared output stream for progress and summaries. It is also handed to ExportBuilder,
	 * DirectSave and the connectors, so their messages go to the same place.
	 */
	private static PrintStream out = System.out;

	/**
	 * Any exception from parsing or running is reported here with its message and stack trace and
	 * becomes exit status 1.
	 */
	public static void main(String[] args) throws Exception {
		int status = 0;
		try {
			CommandLine cmd = parse(args);
			if (cmd == null)
				return;

			// The -vz switch is exclusive: validation reports through System.out and returns
			// before run, so no other option is acted on, and the finally block still exits with 0
			// unless validation threw.
			if(cmd.hasOption("vz")) {
				String sdir = cmd.getOptionValue('i');
				// Validate zip only, don't do other stuff.
				GZipValidator validator = new GZipValidator(s -> System.out.println(s), sdir);
				validator.validate();
				return;
			}
			
			// The process environment is passed in so that testRun can supply its own map instead.
			run(cmd, System.getenv());
		}catch (Exception ne) {
			out.println("An error occured.");
			out.println("It's message was: "+ne.getMessage());
			ne.printStackTrace();
			status = 1;
		}
		finally {
			// The JVM exits with status 1 after an error, else with 0.
			System.exit(status);
		}
	}

	/**
	 * Checks every input before any work starts, so one missing path or unsupported file type
	 * fails the whole run before anything is written.
	 */
	private static void run(CommandLine cmd, Map<String, String> env) throws Exception {
		if (!checkEnv(env))
			return;

		boolean listInputs=false;
		if (cmd.hasOption("listinputs")) {
			String wildcard = cmd.getOptionValue('i');
			out.println("Path wildcard was " + wildcard);
			listInputs=true;
		}
		// Expands the glob here with verbose output only when -listinputs is set.
		Iterable<Path> inputs = getPaths(cmd.getOptionValue('i'), listInputs);

		for (Path input : inputs) {
			// Strings starting with http:/ or ftp:/ skip the existence check, since a URL passed
			// through Paths has its double slash collapsed and is not a local file. In peaks mode
			// a directory input is accepted without the type check, because createPeaks walks it
			// for BED files.
			if (!input.toString().startsWith("http:/") && !input.toString().startsWith("ftp:/")
					&& !Files.exists(input))
				throw new IOException("Path does not exist: " + input);
			else if (Files.isDirectory(input) && (cmd.hasOption("peaks")))
				continue;

			// Support is decided from the file name alone, since the request carries only
			// getFileName().
			if (!ReaderFactory.isSupported(new ReaderRequest(input.getFileName().toString())))
				throw new IllegalArgumentException("Cannot read file '" + input.getFileName()
						+ "' The file type is not supported!");

			out.println("Using input: " + input);
		}
		// With -listinputs, the run stops after the checks and the "Using input" lines have been
		// printed.
		if (listInputs)
			return;

		// Reset list of inputs.
		inputs = getPaths(cmd.getOptionValue('i'), false);
		
		// Mode precedence is -count, then -b, and with neither the lines are imported into Neo4j.
		boolean isCountOnly = cmd.hasOption("count");
		boolean isBulk = cmd.hasOption("bulk");

		if (isCountOnly) {
			countLines(inputs, cmd);
		} else if (isBulk) {
			createBulkFiles(inputs, cmd);
		} else {
			importLines(inputs, cmd);
		}
	}

	/**
	 * Splits the glob into a parent directory and a file-name pattern for
	 * Files.newDirectoryStream, which matches names in that one directory only, with no recursion.
	 * For example, "./data/part1.*.gz" lists the entries of ./data that match "part1.*.gz", while
	 * "genes.gtf" with no parent is matched in the working directory. The matches are copied into
	 * a list so the stream can be closed and the paths iterated more than once. A pattern that
	 * matches nothing yields an empty list, and the later loops then do nothing.
	 */
	static Iterable<Path> getPaths(String glob, boolean verbose) throws IOException {
		Path exp = Paths.get(glob);
		// Paths.get("") made absolute is the working directory.
		Path dir = exp.getParent() != null ? exp.getParent() : Paths.get("").toAbsolutePath(); // Otherwise the current
																								// dir
		String pattern = exp.getFileName().toString();
		if(verbose)
			out.println("Using file name of " + pattern);
		if(verbose)
			out.println("Directory stream on dir " + dir);
		// The glob syntax of newDirectoryStream applies to the pattern, so "*" and "?" work but
		// directory parts of the glob are not expanded.
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, pattern)) {
			List<Path> list = new ArrayList<>();
			paths.forEach(list::add);
			return list;
		} catch (NoSuchFileException nse) {
			// When the directory does not exist, the exception message holds that path. If it
			// starts with http:/, the glob is treated as one remote path rather than a pattern.
			if (nse.getMessage().startsWith("http:/")) {
				return Arrays.asList(Paths.get(glob));
			}
			throw nse;
		}
	}

	/**
	 * Writes bulk files into the -b directory. -navar and -split each return before any
	 * ExportBuilder is built. Otherwise the first matching mode switch sets a default chunk size
	 * and an exporter. With no mode switch, no exporter is set and only the chunk size of
	 * 1,000,000 is applied.
	 */
	private static void createBulkFiles(Iterable<Path> inputs, CommandLine cmd) throws Exception {
		Path dir = Paths.get(cmd.getOptionValue('b'));

		// mkdirs also creates any missing parent directories.
		if (!Files.exists(dir))
			dir.toFile().mkdirs();

		if (cmd.hasOption("navar")) {
			createNotApplicatbleVariantFile(dir, cmd);
			out.println("Created file with one 'NA' variant in " + dir);
			return;
		} else if (cmd.hasOption("split")) {
			createSplitFiles(inputs, dir, cmd);
			return;
		}

		// Create bulk files...
		try (ExportBuilder builder = new ExportBuilder()) {
			// The -c value goes to setChunkProperty, while each mode below sets its own default
			// chunk size. The -v flag controls verbosity, and -s is the species.
			builder.setChunkProperty(cmd.getOptionValue('c'))
					.setOut(out)
					.setVerbose(cmd.hasOption('v'))
					.setSpecies(cmd.getOptionValue('s'))
					.setDir(dir)
					.setInputs(inputs);

			// Only the first matching switch in this chain is used, so -peaks wins over -steps,
			// -steps over -ortholog, and so on. Each exporter receives the builder and one input
			// path and returns the status string of a create method.
			if (cmd.hasOption("peaks")) {
				builder.setDefaultChunkSize(10_000);
				builder.setExporter((b, p) -> CLI.createPeaks(b, p, cmd));
			} else if (cmd.hasOption("steps")) {
				builder.setDefaultChunkSize(10_000);
				builder.setExporter((b, p) -> CLI.createStepsDatabase(b, p, cmd));
			} else if (cmd.hasOption("ortholog")) {
				builder.setDefaultChunkSize(100);
				builder.setExporter((b, p) -> CLI.createOrthologs(b, p, cmd));
			} else if (cmd.hasOption("homolog")) {
				builder.setDefaultChunkSize(1000);
				builder.setExporter((b, p) -> CLI.createHomologs(b, p, cmd));
			} else if (cmd.hasOption("eqtl")) {
				builder.setDefaultChunkSize(10_000);
				builder.setExporter((b, p) -> CLI.createEQTLs(b, p, cmd));
			} else {
				builder.setDefaultChunkSize(1_000_000);
			}

			// Connectors are added after the exporter is chosen and before export, so they apply
			// to whichever mode runs.
			createConnectors(cmd, builder);

			builder.export();

			out.println(builder.status());
		}
	}

	/**
	 * Each input is split independently into dir, and a line is printed per file once its split
	 * has finished.
	 */
	private static void createSplitFiles(Iterable<Path> inputs, Path dir, CommandLine cmd) throws Exception {
		for (Path file : inputs) {
			ChromosomeSplitter splitter = new ChromosomeSplitter(file);
			splitter.setDir(dir);
			splitter.split();

			out.println("Split file "+file);
		}
	}

	/**
	 * Writes one gzip CSV line holding a Variant whose rsId is "NA", the same value correctRsId
	 * assigns to missing or malformed ids. The species comes from -s and the delimiter from the
	 * system property "delimiter", defaulting to "|".
	 */
	private static void createNotApplicatbleVariantFile(Path dir, CommandLine cmd) throws IOException {
		Path file = dir.resolve("Variant-chrNA.csv.gz");
		out.println("Writing to: " + file);

		String species = cmd.getOptionValue('s');
		String delim = System.getProperty("delimiter", "|");
		// Closing the writer chain in try-with-resources also finishes the gzip stream. Without
		// that close, the gzip trailer would not be written.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file))))) {
			Variant na = new Variant();
			na.setRsId("NA");
			na.setSpecies(species);
			na.setDelimiter(delim);
			writer.write(na.toCsv());
			writer.newLine();
		}
	}

	/**
	 * Both -lp and -lop add an OverlapConnector over the directory name resolved under the bulk
	 * directory. They differ only in the value passed to setAlwaysUseDefaultConnector: true for
	 * -lp, false for -lop. If both are given, -lp is used. Peak linking turns parallel files on,
	 * but a later -ls turns them off again, so with both options the run is not parallel.
	 */
	private static void createConnectors(CommandLine cmd, ExportBuilder builder) throws IllegalArgumentException {

		// Do we link up the peaks?
		if (cmd.hasOption("lp") || cmd.hasOption("lop")) {
			String name = null;
			if (cmd.hasOption("lp")) {
				name = cmd.getOptionValue("lp");
				out.println("Linking peaks for database '" + name + "'");
				builder.setAlwaysUseDefaultConnector(true);
			} else if (cmd.hasOption("lop")) {
				name = cmd.getOptionValue("lop");
				out.println("Linking only peaks for database '" + name + "'");
				builder.setAlwaysUseDefaultConnector(false);
			} else {
				throw new IllegalArgumentException("Expected to link peaks or link only peaks!");
			}

			// The suppression covers the generic OverlapConnector construction. The connector name
			// doubles as the subdirectory it reads from.
			@SuppressWarnings("unchecked")
			OverlapConnector<Variant, Entity> conn = new OverlapConnector<Variant, Entity>(name);

			// Use the same directory as parent for peaks...
			Path peaks = builder.getDir().resolve(name);
			out.println("Using peaks dir databases '" + peaks + "'");
			// Only a message: it shows the per-chromosome base name expected for the peak
			// databases in that directory.
			out.println("Using base name pattern for databases '" + peaks + "/" + name + "_${chr}'");
			conn.setLocation(peaks);
			builder.addConnector(conn);
			builder.setParallelFiles(true);
		}

		// The -ls value is resolved against the bulk output directory, so "-ls steps" points at
		// the same dir/steps that -steps mode fills.
		if (cmd.hasOption("ls")) {
			String dbDir = cmd.getOptionValue("ls");
			Path parent = builder.getDir().resolve(dbDir);

			out.println("Linking steps for databases in '" + parent + "'");
			StepConnector conn = new StepConnector();
			out.println("Using step dir databases '" + parent + "'");
			conn.setParentDirectory(parent);
			builder.addConnector(conn);
			builder.setParallelFiles(false);
		}
	}

	/**
	 * -a and -m must be given together. With both, records go through the mapping function.
	 * Otherwise -type INTERVAL selects a named reader, and any other case uses the builder's
	 * reader for the file. processed starts at -1, but every branch assigns it before it is
	 * printed.
	 */
	private static String createEQTLs(ExportBuilder builder, Path input, CommandLine cmd) throws Exception {
		out.println("Parsing eQTLs for " + input);

		Timer timer = builder.createTimer();
		
		long processed = -1;
		
		EQTL.Type type = null;
		
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown names, so
		// "-type interval" fails.
		if(cmd.hasOption("type"))
			type = EQTL.Type.valueOf(cmd.getOptionValue("type"));
		
		if (cmd.hasOption('a') && !cmd.hasOption('m'))
			throw new IllegalArgumentException("The -m option must ben set when using -a.");
		else if (!cmd.hasOption('a') && cmd.hasOption('m'))
			throw new IllegalArgumentException("The -a option must ben set when using -m.");

		// The mapping branch is checked first, so -type is ignored whenever -a and -m are present.
		if (cmd.hasOption('a') && cmd.hasOption('m')) {
			StreamReader<EQTL> reader  =  builder.createReader(input);
			processed=createEQTLsMapping(builder, reader, cmd, timer);
		} else if (type == EQTL.Type.INTERVAL) {
			// This request carries the species and the file, and the hint names the reader to use.
			ReaderRequest req = new ReaderRequest(builder.getSpecies(), input.toFile());
			req.setReaderHint("JaxIntervalEQTLReader");
			StreamReader<EQTL> reader = ReaderFactory.<EQTL>getReader(req);
			processed=directProcessEQTLs(builder, reader, cmd, timer);
		} else {
			StreamReader<EQTL> reader = builder.createReader(input);
			processed=directProcessEQTLs(builder, reader, cmd, timer);
		}

		// Printed with print, not println, so the next message continues on the same line.
		out.print(processed+" EQTLs were processed!");

		return "Wrote ETQL '" + processed + "' relationships '" + input.getFileName() + "' in "
				+ timer.getFormattedTime() + ".";
	}
	
	/**
	 * func.create() must finish before the stream starts, because apply looks values up in the
	 * database it builds from the mapping and attributes files. Each record is then mapped, gets
	 * its rsId normalised, and is saved into the builder's paths and writers, with -append
	 * choosing whether existing files are extended. The saves happen as side effects of the map
	 * steps. count returns how many records were streamed. Both func and saver are closed only
	 * after the stream has been consumed.
	 */
	private static long createEQTLsMapping(ExportBuilder builder, StreamReader<EQTL> reader, CommandLine cmd, Timer timer) throws Exception {
		Path mapping = Paths.get(cmd.getOptionValue("m"));
		Path attributes = Paths.get(cmd.getOptionValue("a"));
		
		try (EQTLFunction<EQTL, EQTL> func = new EQTLFunction<EQTL, EQTL>(mapping, attributes);
				DirectSave saver = new DirectSave(out, cmd.hasOption('v'))) {
			out.println("Creating lookup database for import. This will take a while and use up disk...");
			func.create();
			out.println("Done.");
			
			return reader.stream()
				.map(func::apply)
				.map(e -> CLI.correctRsId(e))
				.map(e -> {saver.save(e, 
					builder.getPaths(), 
					builder.getWriters(), 
					builder.getDir(), 
					timer, 
					cmd.hasOption("append")); 
					return e;})
				.count();
		}
	}

	/**
	 * Same save pipeline as the mapping variant but without a lookup function. Each record only
	 * has its rsId normalised before being saved.
	 */
	private static long directProcessEQTLs(ExportBuilder builder, StreamReader<EQTL> reader, CommandLine cmd, Timer timer) throws Exception {
		try (DirectSave saver = new DirectSave(out, cmd.hasOption('v'))) {
			return reader.stream()
				.map(e -> CLI.correctRsId(e))
				.map(e -> { saver.save(e, 
					builder.getPaths(), 
					builder.getWriters(), 
					builder.getDir(), timer, 
					cmd.hasOption("append"));
					return e;})
				.count();
		}
	}

	/**
	 * Mutates the record and returns the same instance so it fits a stream map step. For example,
	 * null, "", "  ", "na", "N/A" and "12345" all become "NA", while "rs123" and "RS9" are kept
	 * unchanged.
	 */
	private static EQTL correctRsId(EQTL e) {
		// Missing or malformed rsIds are normalised to "NA".
		String rsId = e.getRsId();

		if (rsId == null)
			rsId = "NA";
		if (rsId.isBlank())
			rsId = "NA";
		if ("na".equals(rsId))
			rsId = "NA";
		if ("N/A".equalsIgnoreCase(rsId))
			rsId = "NA";
		// Only the first character is tested, case-insensitively, so any value beginning with r or
		// R is kept as it is.
		if (!rsId.toLowerCase().startsWith("r"))
			rsId = "NA";
		e.setRsId(rsId);
		
		return e;
	}

	/**
	 * Reads the file with the "Homologene" reader using the builder's chunk size. HomologFunction
	 * is built from the input file name and given one file per taxon from the -m values, and
	 * create() is called before streaming. Each record is mapped through func, dropped if its gene
	 * id is then null, and expanded by the reader's default connector into entities, of which only
	 * Homolog instances are saved. The count of saved objects is reported in the returned status.
	 */
	private static String createHomologs(ExportBuilder builder, Path input, CommandLine cmd) throws Exception {
		StreamReader<HomologGene> reader = ReaderFactory.<HomologGene>getReader(new ReaderRequest("Homologene", input));
		reader.setChunkSize(builder.chunkSize());
		Timer timer = builder.createTimer();

		Function<HomologGene, Stream<Entity>> connector = reader.getDefaultConnector();

		// Set up up gene id cache, if any.
		try (HomologFunction<HomologGene, HomologGene> func = new HomologFunction<HomologGene, HomologGene>(
				input.getFileName().toString()); DirectSave saver = new DirectSave(out, cmd.hasOption('v'))) {
			// Map dir per taxon
			String[] maps = cmd.getOptionValues('m');
			if (maps != null) {
				for (String map : maps) {
					// Splits at the first colon: "9999:genes.gtf" gives taxon 9999 and file
					// "genes.gtf". A value without a colon makes substring(0, -1) throw
					// StringIndexOutOfBoundsException, and a non-numeric taxon makes parseInt
					// throw NumberFormatException.
					int index = map.indexOf(':');
					String taxon = map.substring(0, index);
					String file = map.substring(index + 1);
					func.add(Integer.parseInt(taxon), Paths.get(file));
				}
			}

			// Called once after all taxon files have been added, so every map is in place before
			// the first apply.
			func.create();

			// Stream homolog import processing...
			long saved = reader.stream()
					.map(h -> func.apply(h)) // Replace Locus_Ids with gene ensembl ids
					// Filter genes which do not have ENSEMBL ids.
					.filter(h -> h.getGeneId() != null)
					// Link homolog genes.
					.flatMap(h -> connector.apply(h)).filter(e -> e instanceof Homolog)
					// Direct save
					.map(g -> saver.save(g, builder.getPaths(), builder.getWriters(), builder.getDir(), timer,
							cmd.hasOption("append")))
					.count();

			return "Wrote homologene import for '" + input.getFileName() + "' in " + timer.getFormattedTime()
					+ " parsed " + saved + " objects.";
		}
	}

	/**
	 * Runs in two phases. First it builds OverlapConnector databases under dir/peaks from the
	 * input, a file or a whole directory. Then it reads every BED file of the input with the
	 * "Peaks" reader and saves the peaks that pass the -pff filter. The first phase is skipped
	 * when -no is set and the peaks directory already holds more than eight .mv.db files.
	 */
	private static String createPeaks(ExportBuilder builder, Path input, CommandLine cmd) throws Exception {
		Timer timer = builder.createTimer();

		// Create cache to make the link peaks quicker.
		Path pdir = builder.getDir().resolve("peaks");
		boolean createPeakDatabases = true; // By default we always create the peak databases.
		// For example, with -no and nine .mv.db files the databases are reused, while with exactly
		// eight they are rebuilt. File names are lower-cased before the suffix test.
		if(cmd.hasOption("no") && Files.exists(pdir) && (pdir.toFile().list((d, name) -> name.toLowerCase().endsWith(".mv.db")).length>8)) {
			out.println("Peaks dir: " + pdir + " exists and contains more than eight db files.");
			out.println("The peaks will not be remade.");
			createPeakDatabases=false;
		}
		
		// Peak feature filter, if any.
		String pff = cmd.getOptionValue("pff", null);
		
		// Default is create but if in no overwrite mode then it will not be recreated.
		if(createPeakDatabases) {
			// The connector is closed when this block ends, including on the early return for an
			// empty directory, which also skips the save phase.
			try (OverlapConnector<Variant, Entity> conn = new OverlapConnector<Variant, Entity>("peaks")) { 
				conn.setLocation(pdir);

				out.println("Adding: " + input);
				if (Files.isDirectory(input)) {
					if (input.toFile().list().length < 1)
						return "No files in " + input;

					out.println(input + " is a directory which will be walked.");
					conn.addAll(input);
				} else {
					out.println(input + " is a file.");
					conn.add(input);
				}

				// The same pff value, possibly null when -pff is absent, is given to the connector
				// and to the filter in the save phase, so both phases use one filter.
				conn.setPeakFeatureFilter(pff);
				// Creates the peak blocks in the conn.
				conn.create(null, out);
				out.println("Created cache table size " + conn.size());
			} 
		}
		
		// Walk peaks dir if there is one or just load the single file.
		Iterable<Path> inputs = walkIfNecessary(input);
		// One saver serves all files, so their output goes through the same builder writers, and
		// total sums the per-file counts.
		try (DirectSave saver = new DirectSave(out, cmd.hasOption('v'))) {
			
			long total=0;
			for (Path in : inputs) {
				// Each file gets a fresh reader with the builder's chunk size.
				StreamReader<Peak> reader = ReaderFactory.<Peak>getReader(new ReaderRequest("Peaks", in));
				reader.setChunkSize(builder.chunkSize());
				
				long saved = reader.stream()
						// Apply the peak feature filter.
						.filter(p -> OverlapConnector.filter(p, pff))
						// Direct save
						.map(p -> saver.save(p, builder.getPaths(), builder.getWriters(), builder.getDir(), timer,
								cmd.hasOption("append")))
						.count();
				
				total+=saved;
				out.println("Wrote peaks and connections for '" + in.getFileName() + "'");
			}
			return "Wrote peaks and connections for '" + input.getFileName() + "' in " + timer.getFormattedTime()
					+ " parsed " + total + " objects.";
		}
	}

	/**
	 * Creates the step location databases used by the step connectors.
	 */
	private static String createStepsDatabase(ExportBuilder builder, Path input, CommandLine cmd) throws Exception {
		
		// The entity type and id prefix are chosen by file name: .gtf or .gtf.gz inputs are read
		// as Gene with prefix "ENS", and anything else as Variant with prefix "rs". The same -no
		// rule as for peaks applies to dir/steps: more than eight .mv.db files means reuse.
		Class<?> type = null;
		String prefix = null;
		if (isGene(input)) {
			type = Gene.class;
			prefix = "ENS";
		} else {
			type = Variant.class;
			prefix = "rs";
		}
		out.println("Writing as " + type.getSimpleName() + " with id prefix " + prefix);

		Path sdir = builder.getDir().resolve("steps");
		
		boolean createStepsDatabases = true;
		if(cmd.hasOption("no") && Files.exists(sdir) && (sdir.toFile().list((d, name) -> name.toLowerCase().endsWith(".mv.db")).length>8)) {
			out.println("Steps dir: " + sdir + " exists and contains more than eight db files.");
			out.println("The steps will not be remade.");
			createStepsDatabases=false;
		}

		if (createStepsDatabases) {
			// An absent -limit passes null to setLimit. A non-numeric value throws
			// NumberFormatException.
			Long limit = cmd.hasOption("limit") ? Long.parseLong(cmd.getOptionValue("limit")) : null;
			
			// The connector is closed as soon as create has written the step databases.
			try (StepConnector func = new StepConnector(type);) {
				out.println("Steps to " + sdir);
				func.setLocation(sdir);
				out.println("Steps from " + input);
				func.add(input);
				func.setLimit(limit);
	
				func.create(prefix, out);
			}
			return "Wrote step location cache for '" + input.getFileName() + "'";
		} else {
			return "Used existing step location cache for '" + input.getFileName() + "'";
		}
	}

	/**
	 * The suffix test is case-insensitive, so "Genes.GTF.GZ" counts as a gene file.
	 */
	private static boolean isGene(Path p) {
		return p.getFileName().toString().toLowerCase().endsWith(".gtf")
				|| p.getFileName().toString().toLowerCase().endsWith(".gtf.gz");
	}

	/**
	 * Case-insensitive suffix test for .bed and .bed.gz, used to pick peak files out of a walked
	 * directory.
	 */
	private static boolean isBed(Path p) {
		return p.getFileName().toString().toLowerCase().endsWith(".bed")
				|| p.getFileName().toString().toLowerCase().endsWith(".bed.gz");
	}

	/**
	 * A directory is walked recursively, and BED files at any depth are collected into a list
	 * before the walk stream is closed. A single file is returned as a one-element list with no
	 * suffix check.
	 */
	private static Iterable<Path> walkIfNecessary(Path input) throws IOException {

		// If directory, filter files which are BED files.
		if (Files.isDirectory(input)) {
			try (Stream<Path> walk = Files.walk(input)) {
				return walk.filter(p -> isBed(p)).collect(Collectors.toList());
			}
		} else
			return Arrays.asList(input);
	}

	/**
	 * Writes Ortholog-header.csv, uncompressed, and then the data for the chosen -source, which
	 * defaults to ENSEMBL and is matched case-insensitively. newBufferedWriter with no open
	 * options truncates an existing file, so the header file ends up holding one header even with
	 * -append. Any other source throws IOException after the header has been written.
	 */
	private static String createOrthologs(ExportBuilder builder, Path input, CommandLine cmd)
			throws ReaderException, EnsemblException, IOException {
		
		Ortholog headerGen = new Ortholog();
		String source = cmd.getOptionValue("source", "ENSEMBL");
		// Always write the header.
		Path hpath = builder.getDir().resolve(headerGen.getClass().getSimpleName() + "-header.csv");
		if(!cmd.hasOption("append")) {
			FileUtils.deleteQuietly(hpath.toFile());
		}
		try (BufferedWriter hbuf = Files.newBufferedWriter(hpath)){
			hbuf.write(headerGen.getHeader());
		}
		
		if(source.equalsIgnoreCase("ENSEMBL")) {
			return writeEnsemblOrthologs(builder, input, cmd, source);
		}else if(source.equalsIgnoreCase("BAYLOR")) {
			return writeBaylorOrthologs(builder, input, cmd, source);
		}else {
			throw new IOException("Unrecognised source: "+source);
		}
	}

	/**
	 * Reads the input with the reader named by the source and appends to or replaces
	 * Ortholog.csv.gz, depending on -append. Any earlier file is deleted first when not appending.
	 */
	private static String writeBaylorOrthologs(ExportBuilder builder, Path input, CommandLine cmd, String source) throws ReaderException, IOException {
		Path path = builder.getDir().resolve(Ortholog.class.getSimpleName() + ".csv.gz");
		if(!cmd.hasOption("append")) {
			FileUtils.deleteQuietly(path.toFile());
		}
		StreamReader<Ortholog> reader = ReaderFactory.<Ortholog>getReader(new ReaderRequest(source, input));
		reader.setChunkSize(builder.chunkSize());
		Timer timer = builder.createTimer();
		writeAll(path, cmd.hasOption("append"), reader.stream(), source, timer);
		
		return "Wrote '" + source + "' orthologs for '" + input.getFileName() + "'";
	}

	/**
	 * Sends the input file, the -s source species, the -o target species and the delimiter to the
	 * Ensembl REST service, then writes the returned ortholog stream into Ortholog.csv.gz.
	 */
	private static String writeEnsemblOrthologs(ExportBuilder builder, Path input, CommandLine cmd, String source)
			throws IOException, EnsemblException {
		EnsemblRestService service = new EnsemblRestService();
		Path path = builder.getDir().resolve(Ortholog.class.getSimpleName() + ".csv.gz");
		if(!cmd.hasOption("append")) {
			FileUtils.deleteQuietly(path.toFile());
		}
		String fromSpecies = cmd.getOptionValue('s');
		String toSpecies = cmd.getOptionValue('o');
		Timer timer = builder.createTimer();
		
		String delim = System.getProperty("delimiter", "|");

		EnsemblRequest req = new EnsemblRequest(fromSpecies, input.toFile(), delim);
		req.setTargetSpecies(toSpecies);
		EnsemblResponse res = service.generate(req);
		Stream<Ortholog> lines = res.getLines();

		writeAll(path, cmd.hasOption("append"), lines, source, timer);

		return "Wrote '" + source + "' orthologs for '" + input.getFileName() + "'";
	}

	/**
	 * Sets the source on each Ortholog before toCsv, so every line records where it came from. The
	 * timer is ticked once per line. An IOException inside the lambda is rethrown as the unchecked
	 * IllegalArgumentException, because forEach cannot throw checked exceptions. It leaves
	 * writeAll after the writer is closed.
	 */
	private static void writeAll(Path input, boolean append, Stream<Ortholog> stream, String source, Timer timer)
			throws FileNotFoundException, IOException {
		try (BufferedWriter writer = DirectSave.createWriter(input, append)) {
			stream.forEach(orth -> {
				try {
					orth.setSource(source);
					writer.write(orth.toCsv());
					writer.newLine();
					timer.time();
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				}
			});
		}
	}

	/**
	 * Single-element lists act as mutable counters, because the forEach lambdas cannot assign
	 * local variables. With -n, each record is expanded by the reader's connector against a live
	 * session, and real relationships are counted. Without -n, relationships are estimated as five
	 * times the nodes. For example, 1,000,000 nodes give 5,000,000 relationships, a total of
	 * 6,000,000 and 6,000,000 × 0.2 ms = 0.333 h.
	 */
	private static void countLines(Iterable<Path> inputs, CommandLine cmd) throws IOException, ReaderException {

		for (Path input : inputs) {
			// The species defaults to "Unknown" because counting does not require -s.
			String species = cmd.getOptionValue('s', "Unknown");

			List<Long> nodes = new ArrayList<Long>(1);
			nodes.add(0l);

			List<Long> rels = new ArrayList<Long>(1);
			rels.add(0l);

			StreamReader<Entity> reader = ReaderFactory.getReader(new ReaderRequest(species, input));
			// Connectors for connecting gene/variants to rels (if required).
			Connector<Entity, Entity> connector = reader.getDefaultConnector();

			// The factory is closed in finally even if streaming fails, and the session is
			// released along with it.
			if (cmd.hasOption('n')) {
				// Open neo connection.
				String sneoConf = cmd.getOptionValue('n', "./neo4j.properties");
				Map<String, String> neo4j = parseProperties(sneoConf);
				SessionFactory factory = openConnection(neo4j);
				try {
					Session session = factory.openSession();
					reader.stream().flatMap(n -> connector.stream(n, session)).filter(n -> n != null)
							.forEach(n -> count(n, nodes, rels));
				} finally {
					factory.close();
				}
			} else {
				// Just count them without checking if they are in db.
				reader.stream().filter(n -> n != null).forEach(n -> count(n, nodes, rels));
				out.println("Connections are only estimated at 5x node count as we have no neo4j connection.");
				// Replaces whatever count() added to the relationship counter with the five-times
				// estimate.
				rels.set(0, nodes.get(0) * 5);
			}

			out.println();
			out.println("File " + input.getFileName() + " contains " + nodes.get(0) + " nodes.");
			if (rels.get(0) > 0) {
				out.println("These nodes will result in " + rels.get(0) + " new connections with the current nodes in the database.");
			}
			long sum = nodes.get(0) + rels.get(0);
			out.println("Total entities would be " + sum);
			// Rough estimate in hours at 0.2ms per entity.
			double time = (sum * 0.2) / (60 * 60 * 1000);
			out.println(String.format("Estimated time to import is %.3fh @0.2ms/entity",time));
		}
	}

	/**
	 * One entity can raise both counters. A dot is printed whenever the node count is a multiple
	 * of 100,000. Since the node count does not change for relationships, this includes the
	 * starting count of zero and repeats for each relationship seen at such a count.
	 */
	private static Entity count(Entity n, List<Long> nodes, List<Long> rels) {
		if (n.isNode())
			nodes.set(0, nodes.get(0) + 1);
		if (n.isRelationship())
			rels.set(0, rels.get(0) + 1);

		// Give some feedback
		if ((nodes.get(0) % 100_000) == 0) {
			out.print(".");
		}

		return n;
	}

	/**
	 * Requires -s for every input and prints the help before throwing ParseException if it is
	 * missing. The -c value defaults to 100000 and must be an integer. A directory input is
	 * expanded to its direct entries only, with no recursion. Dry runs build each Importer with a
	 * null factory and never prompt. Real runs prompt once per input, and refusing ends the whole
	 * method, so the remaining inputs are skipped.
	 */
	private static void importLines(Iterable<Path> inputs, CommandLine cmd) throws IOException, ParseException {
		// One Scanner reads every prompt's answer; it is not closed, which would close System.in.
		Scanner scanner = new Scanner(System.in);

		for (Path input : inputs) {
			String species = cmd.getOptionValue('s');
			if (species == null) {
				String msg = "Species must be specified when importing.";
				out.println(msg);
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("Importer", getOptions());
				throw new ParseException(msg);
			}

			int chunkSize = Integer.parseInt(cmd.getOptionValue('c', "100000"));
			boolean delete = cmd.hasOption('d');
			boolean dryRun = cmd.hasOption("dr");

			boolean validate = true;

			// listFiles returns direct entries, including any subdirectories, in no guaranteed
			// order.
			Stream<Path> files = Files.isDirectory(input) ? Stream.of(input.toFile().listFiles()).map(File::toPath) : Stream.of(input);

			if (dryRun) {
				files.forEach(file -> new Importer(species, file, null, chunkSize, delete).dryRun());
			} else {
				// Open neo connection.
				String sneoConf = cmd.getOptionValue('n', "./neo4j.properties");
				Map<String, String> neo4j = parseProperties(sneoConf);

				// validate is always true here, so the confirmation prompt is always shown before
				// a real import.
				if (!ok(species, input, neo4j, chunkSize, delete, validate, scanner))
					return;

				SessionFactory factory = openConnection(neo4j);
				try {
					// One factory is shared by all files of this input and closed after the last
					// one, even on failure.
					files.forEach(file -> new Importer(species, file, factory, chunkSize, delete).run());
				} finally {
					factory.close();
				}
			}
		}
	}

	/**
	 * Prints the summary and then reads one line from the shared scanner. Only "y" after trimming
	 * and lower-casing, such as " Y ", confirms. Any other answer returns false, and a closed
	 * standard input makes nextLine throw NoSuchElementException.
	 */
	private static boolean ok(String species, Path input, Map<String, String> neo4j, int chunkSize, boolean delete,
			boolean validate, Scanner scanner) {
		out.println("**** Summary of process ****");
		out.println("Import species: " + species);
		out.println("Import from: " + (input.getFileName().toString()));
		out.println("Import to: " + neo4j.get("uri"));
		out.println("Each process with chunks of size: " + chunkSize);
		out.println("Delete file(s) after import: " + delete);
		out.println("**** Good luck... ****\n\n");
		if (!validate)
			return true;

		out.println("Press y and \"ENTER\" to continue...");

		String ok = scanner.nextLine();
		if (ok.trim().toLowerCase().equals("y")) {
			out.println("Running...");
			return true;
		} else {
			out.println("Cheerio.");
			return false;
		}
	}

	/**
	 * Builds the OGM configuration from the uri, username and password entries. The entity package
	 * is taken from Gene, so the domain classes of that package are the ones mapped.
	 */
	private static SessionFactory openConnection(Map<String, String> neo4j) {
		// create a connection to the database
		Configuration configuration = new Configuration.Builder()
				.uri(neo4j.get("uri"))
				.credentials(neo4j.get("username"), neo4j.get("password")).build();

		// Provide the entity package.
		return new SessionFactory(configuration, Gene.class.getPackageName());
	}

	/**
	 * If the argument is not an existing file, it is parsed as comma-separated key=value pairs.
	 * For example, "uri=X,username=U,password=P" gives three entries. A pair without "=" throws
	 * ArrayIndexOutOfBoundsException, and that includes the default "./neo4j.properties" when no
	 * such file exists. A value containing "=" keeps only the text up to its second "=". A missing
	 * uri, username or password ends in IOException.
	 */
	private static <K, V> Map<K, V> parseProperties(String sneoConf) throws IOException {
		Path neoConf = Paths.get(sneoConf);
		Properties neo4j = new Properties();
		if (!Files.exists(neoConf)) {
			// Check if it is a csv
			out.println("Parsing neo4j config as csv");
			out.println("Assuming it is of the form: 'uri=bolt://...,username=<USER>,password=*****'");
			for (String arg : sneoConf.split(",")) {
				String[] kv = arg.split("=");
				neo4j.put(kv[0], kv[1]);
			}
		} else {
			try (InputStream in = Files.newInputStream(neoConf)) {
				neo4j.load(in);
			}
		}
		if (!neo4j.containsKey("uri") || !neo4j.containsKey("username") || !neo4j.containsKey("password")) {
			throw new IOException("Neo4j configration must contain: uri, username and passord.");
		}
		// Properties is a Map of objects, so the cast to the caller's K and V types is not checked
		// at runtime.
		return (Map<K, V>) neo4j;
	}

	/**
	 * On a parse error, prints the message and the usage help and then rethrows, so main reports
	 * exit status 1.
	 */
	private static CommandLine parse(String[] args) throws ParseException {
		Options options = getOptions();

		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			HelpFormatter formatter = new HelpFormatter();
			out.println(e.getMessage());
			formatter.printHelp("Importer", options);

			throw e;
		}
		return cmd;
	}

	/**
	 * Builds the full option set, used both for parsing and for the help text. Only -i is
	 * required, so leaving it out makes parsing fail.
	 */
	private static Options getOptions() {
		Options options = new Options();

		Option count = new Option("count", false, "Bulk files switch. Count the lines and return (no import).");
		count.setRequired(false);
		options.addOption(count);

		Option homolog = new Option("homolog", false, "Bulk files switch. Create the homolog links from Homologene.");
		homolog.setRequired(false);
		options.addOption(homolog);

		Option peaks = new Option("peaks", false,
				"Process peaks switch. If this is set the directory of peaks files will be processed into intermediate database.");
		peaks.setRequired(false);
		options.addOption(peaks);

		Option navar = new Option("navar", false,
				"'NA' Variants switch. If this is set the not applicable (NA) file will be written.");
		navar.setRequired(false);
		options.addOption(navar);

		Option listins = new Option("listinputs", false,
				"List the inputs and return.");
		listins.setRequired(false);
		options.addOption(listins);
		
		Option split = new Option("split", false,
				"Split a variant file. For instance mouse variants should be split by chromosome.");
		split.setRequired(false);
		options.addOption(split);

		Option steps = new Option("steps", false,
				"Process steps switch. If this is set the step files (genes and variants) will be processed into intermediate database.");
		steps.setRequired(false);
		options.addOption(steps);
		
		Option no = new Option("no", false,
				"No overwrite of existing files (does nothing if the files exist).");
		no.setRequired(false);
		options.addOption(no);

		Option orth = new Option("ortholog", false, "Bulk files switch. Create the ortholog links from ENSEMBL.");
		orth.setRequired(false);
		options.addOption(orth);
		
		Option source = new Option("source", true, "Source for operation. For instance for ortholog this will be 'ENSEMBL' or 'BAYLOR'");
		source.setRequired(false);
		options.addOption(source);

		Option append = new Option("append", false, "Set to append the existing file, if any.");
		append.setRequired(false);
		options.addOption(append);

		// GTEx
		Option eqtl = new Option("eqtl", false, "Bulk files switch. Create the eqtl links from GTEx.");
		eqtl.setRequired(false);
		options.addOption(eqtl);

		Option type = new Option("type", true, "The type followed by its value e.g. -type INTERVAL.");
		type.setRequired(false);
		options.addOption(type);
		
		// peaks
		Option pff = new Option("pff", true, "Peak feature filter followed by its feature value (regex allowed) e.g. -pff H3K4me3 ");
		pff.setRequired(false);
		options.addOption(pff);
		
		Option dryRun = new Option("dr", "dryRun", false,
				"This option does not connect to neo4j. It runs through the import without actually calling save on the ParallelImportManager.");
		dryRun.setRequired(false);
		options.addOption(dryRun);

		// Do generate? If so where will we copy the files?
		Option bulk = new Option("b", "bulk", true,
				"Create the bulk import files from the input file. One argument which is the bulk import folder to use to create the files.");
		bulk.setRequired(false);
		options.addOption(bulk);

		Option input = new Option("i", "input", true,
				"The input file which we wish to process e.g. ./mydir/uploads_partition1.*.gz. May also be a directory to process all files sequentially.");
		input.setRequired(true);
		options.addOption(input);

		Option mapping = new Option("m", "mapping", true,
				"Bulk import iles have a mapping file which creates a database. After that when the bulk import is done, the database maps values. For example GTEx and Homologene do this step. The Homologene syntax is -m <taxon>:<gtf file>");
		mapping.setRequired(false);
		options.addOption(mapping);
		
		Option attributes = new Option("a", "attributes", true,
				"Some eQTL files have an attribute file which provides the sample name.");
		attributes.setRequired(false);
		options.addOption(attributes);

		// Only required for homologous gene links.
		Option homologSpecies = new Option("h", "homologSpecies", true,
				"Takes one argument which is the species between human to which we are finding homolgs, usually mouse.");
		homologSpecies.setRequired(false);
		options.addOption(homologSpecies);

		Option orthologs = new Option("o", "orthologSpecies", true, "The species for the ortholog search.");
		orthologs.setRequired(false);
		options.addOption(orthologs);

		// The species of the import.
		Option species = new Option("s", "species", true, "The species e.g. \"Homo sapiens\" or \"Mus musculus\".");
		species.setRequired(false);
		options.addOption(species);

		Option linkPeaks = new Option("lp", "linkPeaks", true,
				"Use this setting e.g. '-lp peaks' to provide a link peaks database directory. If set, this database dir is used to find overlaps when the variants are connected.");
		linkPeaks.setRequired(false);
		options.addOption(linkPeaks);

		Option linkOnlyPeaks = new Option("lop", "linkOnlyPeaks", true,
				"Use this setting e.g. '-lop peaks' to provide a link peaks database directory. If set, this database dir is used to find overlaps when the variants are connected. The VariantEffects are not reprocessed, only the peaks.");
		linkOnlyPeaks.setRequired(false);
		options.addOption(linkOnlyPeaks);

		Option linkSteps = new Option("ls", "linkSteps", true,
				"Use this setting e.g. '-ls steps' to provide a link steps database directory. If set, this database dir is used to find overlaps when the steps are connected.");
		linkSteps.setRequired(false);
		options.addOption(linkSteps);

		Option singleChrom = new Option("sc", "singleChromsome", true,
				"Use this setting e.g. '-sc ch1' to force the bulk import to only write files for one chromosome.");
		singleChrom.setRequired(false);
		options.addOption(singleChrom);

		Option neo4j = new Option("n", "neo4jConf", true,
				"The properties file used to connect to neo4j containing of uri, username and password. The default is neo4j.properties");
		neo4j.setRequired(false);
		options.addOption(neo4j);

		Option chunkSize = new Option("c", "chunkSize", true,
				"The chunk size, the lines of the file passed to each thread. Default is 10000. Chunk will not be obeyed perfectly for transcript files where whole gene inscrements are read. Also less objects than lines may result for gene/transript files.");
		chunkSize.setRequired(false);
		options.addOption(chunkSize);

		Option transSize = new Option("t", "transactionSize", true,
				"The number of nodes added per transaction. Default is 100. Size per transaction may be adjusted to search for a faster time of adding per node.");
		transSize.setRequired(false);
		options.addOption(transSize);

		Option delete = new Option("d", "deleteFile", false,
				"Use -d to delete the file after it has been added. This may be useful if we are adding partitions whose absence indicates that they have been added.");
		delete.setRequired(false);
		options.addOption(delete);

		Option verbose = new Option("v", "verbose", false,
				"Verbose loggin mode. Default is not verbose set -v to see more messages during the run.");
		verbose.setRequired(false);
		options.addOption(verbose);

		Option parallel = new Option("p", "parallel", true,
				"The number of threads to process the file. Default is "+Runtime.getRuntime().availableProcessors()+" or one depending on the operation.");
		parallel.setRequired(false);
		options.addOption(parallel);

		Option valZip = new Option("vz", "validateZip", false,
				"Use this setting e.g. '-vz -i <DIR>' to validate that a gzip file can be read by neo4j. This setting is exclusive once set the CLI will not do other things.");
		valZip.setRequired(false);
		options.addOption(valZip);
		
		Option limit = new Option("limit", true,
				"The limit to the processing stream. Used for testing the command where we do not want to process all files.");
		limit.setRequired(false);
		options.addOption(limit);
		return options;
	}

	// Environment check, currently always passes.
	private static boolean checkEnv(Map<String, String> env) {
		return true;
	}

	// Should only be called in test situations where we do not want to call
	// exit() for JUnit tests.
	static void testRun(String... args) throws Exception {
		// Delegates with the real process environment.
		testRun(args, System.getenv());
	}

	// Should only be called in test situations where we do not want to call
	// exit() for JUnit tests.
	static void testRun(String[] args, Map<String, String> env) throws Exception {
		// Parse errors propagate as ParseException here instead of ending the JVM.
		CommandLine cmd = parse(args);
		if (cmd == null)
			throw new IOException("Invalid command line!");

		run(cmd, env);
	}
}
