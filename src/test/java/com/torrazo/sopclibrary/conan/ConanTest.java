/*
 * Drives Conan end to end on real temporary folders. It covers plugin paths and project search
 * paths, .ipx indexes, variables in index paths, factory registration, factories loaded from jar
 * manifests and the built-in JarFactory. Each test writes files under dir, adds factories and
 * paths, and triggers a search through startCataloging, getCatalogCards or findCatalogCard. It
 * then compares card names, card files, per-path counts and logged messages, whose exact wording
 * is part of what is checked. One test compiles a class at run time and another reads
 * /proc/self/fd, so they need a JDK compiler and a Linux-like system.
 */
package com.torrazo.sopclibrary.conan;

import static com.torrazo.sopclibrary.testsupport.Logs.texts;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.librarianinterfaces.ICatalogListener;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopclibrary.conan.Analyzer.FactoryInfo;
import com.torrazo.sopclibrary.conan.Conan.PathInfo;
import com.torrazo.sopclibrary.conan.legacyjarfactory.JarFactory;
import com.torrazo.sopclibrary.testsupport.Cards;
import com.torrazo.sopclibrary.testsupport.Jars;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the librarian: search paths, .ipx indexes, factories and the legacy JarFactory.
 */
class ConanTest {

	/**
	 * Manifest header used as the main section of every jar and folder manifest written here.
	 */
	private static final String MF = "Manifest-Version: 1.0\n";
	private static final String UART = Cards.UartCard.class.getName();

	/** A type whose name holds "null": the analyzer drops cards of it. */
	public static class NullThing {
	}

	/** Returns a null card, an untyped card, a NullThing card and one good card "txt:NAME". */
	public static class TxtFactory implements ICatalogCardFactory {
		/**
		 * Static, so a test can check which librarian the latest setLibrarian call received.
		 */
		static ILibrarian librarian;

		public void setLibrarian(ILibrarian l) { librarian = l; }

		public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger) {
			// Of the four entries only good should reach the catalog; the others are null,
			// untyped, or of a type whose name contains "null".
			CatalogCard nul = card("nul", NullThing.class), good = card("txt:" + file.getName(), String.class);
			return Arrays.asList(null, card("untyped", null), nul, good);
		}
	}

	@TempDir
	Path tmp;
	Path dir;

	@BeforeEach
	void realDir() throws IOException {
		dir = tmp.toRealPath();
	}

	private static CatalogCard card(String name, Class<?> type) {
		CatalogCard card = CatalogCard.create();
		card.setName(name);
		card.setType(type);
		return card;
	}

	private static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	private static List<String> names(Collection<ICatalogCard> cards) {
		return cards.stream().map(ICatalogCard::getName).collect(Collectors.toList());
	}


	/**
	 * Each card's card file, read through ICatalogCard2; null when none was recorded.
	 */
	private static List<String> cardFiles(Collection<ICatalogCard> cards) {
		return cards.stream().map(c -> ((ICatalogCard2) c).getCardFile()).collect(Collectors.toList());
	}

	/**
	 * A Conan with one LineFactory; the assertions expect one card per line of a .card file.
	 */
	private static Conan lineConan() {
		Conan conan = Conan.create();
		conan.addFactory(new Cards.LineFactory());
		return conan;
	}

	@Test
	void pluginPathsOfEveryFormAreSearchedCountedAndReported() throws IOException {
		write(dir.resolve("a/one.card"), "a1\ndup");
		write(dir.resolve("a/sub/never.card"), "never");
		Path file = write(dir.resolve("b.card"), "b1");
		write(dir.resolve("c/c.card"), "c1");
		write(dir.resolve("d/x/y/d.card"), "d1\ndup");
		Conan conan = lineConan();
		// One path of each form: a folder, a single file, a glob and a recursive ** glob.
		List<String> given = List.of(dir + "/a", file.toString(), dir + "/c/*.card", dir + "/d/**/*.card");
		conan.addPluginPath(given.get(0), "why");
		for (String path : given.subList(1, 4))
			conan.addPluginPath(path, "");
		List<PathInfo> paths = conan.getPluginPaths();
		String a = dir + "/a/*";
		assertEquals(List.of(a, given.get(1), given.get(2), given.get(3)),
				paths.stream().map(PathInfo::getPathPattern).collect(Collectors.toList()));
		// The project search path returns the given strings as Files, unchanged.
		assertEquals(given.stream().map(File::new).collect(Collectors.toList()), conan.getProjectSearchPath());
		// Before any search the count column shows ?, and the reason given for the path follows
		// it.
		assertTrue(conan.toString().contains("# [  ?] " + a + " (" + given.get(0) + " because why) \n"));

		conan.startCataloging(null);
		// The per-path counts include dup in both a and d, yet the catalog lists it once, giving
		// five cards.
		assertEquals(List.of(2, 1, 1, 2), paths.stream().map(PathInfo::getPluginsFound).collect(Collectors.toList()));
		assertEquals(List.of("a1", "b1", "c1", "d1", "dup"), names(conan.getCatalogCards(null)));
		assertEquals(5, conan.getCatalog(IElementClass.class).size());
		String report = conan.toString();
		// After the search the count column shows 2, and the report ends with the catalog total.
		assertTrue(report.startsWith("# factory paths\n#     (1 factory found)\n# search paths\n# [  2] " + a + " ("
				+ given.get(0) + " because why) 2 found in "), report);
		assertTrue(report.endsWith("#  catalog: 5\n"), report);
	}

	@Test
	void projectSearchPathReadsLibraryIpxRecursAndPlainFolders() throws IOException {
		Path lib = dir.resolve("lib"), rec = dir.resolve("rec"), plain = dir.resolve("plain");
		write(lib.resolve("library.ipx"), "<library><component name=\"indexed\" file=\"u.v\"/></library>");
		write(lib.resolve("other.card"), "unindexed");
		write(rec.resolve(".recurs"), "");
		write(rec.resolve("x/deep.card"), "deep");
		write(plain.resolve("top.card"), "top");
		write(plain.resolve("x/below.card"), "below");
		Conan conan = lineConan();
		conan.addPluginPath(plain.toString(), "");
		// setProjectSearchPath drops this card, and the earlier plugin path does not appear twice
		// in the resulting list.
		conan.addCatalogCard(card("old", String.class));
		List<File> path = List.of(lib.toFile(), rec.toFile(), plain.toFile(), dir.resolve("none").toFile());
		conan.setProjectSearchPath(path);
		assertEquals(0, conan.getCatalog().getCatalogCardCount());
		assertEquals(path, conan.getProjectSearchPath());
		List<PathInfo> paths = conan.getPluginPaths();
		assertEquals(List.of(lib + "/library.ipx", rec + "/**/*", plain + "/*", dir + "/none/*"),
				paths.stream().map(PathInfo::getPathPattern).collect(Collectors.toList()));
		assertEquals("ILibrarian.setProjectSearchPath()", paths.get(3).getDescription());
		conan.startCataloging(null);
		assertEquals(List.of("deep", "indexed", "top"), names(conan.getCatalogCards(null)));
	}

	@Test
	void findCatalogCardSearchesEveryPathFirstOnlyWithoutAVersion() throws IOException {
		write(dir.resolve("p1/a.card"), "alpha");
		write(dir.resolve("p2/b.ipx"), "<lib><component name=\"beta\" version=\"2.0\" file=\"b.v\"/></lib>");
		write(dir.resolve("p3/c.card"), "gamma");
		Conan conan = lineConan();
		for (String p : List.of("p1", "p2", "p3"))
			conan.addPluginPath(dir + "/" + p, "");
		// A search with a version stops at the first path that yields the card, so p3 stays
		// unsearched.
		ICatalogCard beta = conan.findCatalogCard(IElementClass.class, IModule.class, "beta", Version.create("2.0"), null);
		assertEquals("beta", beta.getName());
		assertEquals(List.of(true, true, false), searched(conan));
		// Without a version, every remaining path is searched.
		assertEquals("alpha", conan.findCatalogCard(null, null, "alpha", null, null).getName());
		assertEquals(List.of(true, true, true), searched(conan));
		// The name is a regular expression; a version that no card has gives null.
		assertEquals("gamma", conan.findCatalogCard(IElementClass.class, null, "gam.*", null, null).getName());
		assertNull(conan.findCatalogCard(null, null, "beta", Version.create("3"), null));
	}

	private static List<Boolean> searched(Conan conan) {
		return conan.getPluginPaths().stream().map(PathInfo::getBeenSearched).collect(Collectors.toList());
	}

	@Test
	void analyseCollectsCardsAddsThemOnlyWhenAskedAndRunsHiddenFactories() throws IOException {
		Path file = write(dir.resolve("x/a.card"), "a\nb");
		Conan conan = lineConan();
		// analyse with false returns the cards, tagged with their file and factory name, without
		// adding them to the catalog.
		List<ICatalogCard> found = conan.analyse(file.toFile(), false, null);
		assertEquals(List.of("a", "b"), names(found));
		assertEquals(List.of(file.toString(), file.toString()), cardFiles(found));
		assertEquals("LineFactory", ((ICatalogCard2) found.get(0)).getFactoryName());
		assertEquals(0, conan.getCatalog().getCatalogCardCount());
		// The public librarian refuses analyse calls with an IllegalAccessError.
		assertThrows(IllegalAccessError.class, () -> conan.getPublicLibrarian().analyse(file.toFile(), true, null));

		// A factory that is not discoverable is skipped by path searches. It is still used when a
		// file is analysed explicitly, and passing true adds the cards.
		conan.getFactoryInfo("LineFactory").setDiscoverable(false);
		conan.addPluginPath(dir + "/x", "");
		assertEquals(List.of(), conan.getCatalogCards(null));
		assertEquals(2, conan.analyse(file.toFile(), true, null).size());
		assertEquals(List.of("a", "b"), names(conan.getCatalogCards(null)));
	}

	@Test
	void listenersHearEachAddedCardAndOneUpdateAfterAFruitfulSearch() throws IOException {
		write(dir.resolve("p/a.card"), "a\nb");
		Files.createDirectories(dir.resolve("empty"));
		Conan conan = lineConan();
		List<String> events = new ArrayList<>();
		conan.addCatalogListener(new ICatalogListener() {
			public void entityUpdated(ICatalogCard who, CatalogChange what) {
				events.add(what + (who == null ? "" : " " + who.getName()));
			}

			public void catalogUpdated() {
				events.add("catalogUpdated");
			}
		});
		conan.addPluginPath(dir + "/p", "");
		conan.getCatalogCards(null);
		// One ADDED event per card, then a single UPDATED without a card after a search that found
		// something.
		assertEquals(List.of("ADDED a", "ADDED b", "UPDATED"), events);
		// Searching an empty folder adds no event; a provider's card is announced when it is
		// added.
		conan.addPluginPath(dir + "/empty", "");
		conan.getCatalogCards(null);
		conan.addCatalogCardProvider(new Cards.HelperProvider());
		assertEquals(List.of("ADDED a", "ADDED b", "UPDATED", "ADDED helper"), events);
		assertSame(conan.getPublicLibrarian(), Cards.HelperProvider.librarianSeen);
		// The librarian handed to providers is the public one, which rejects startCataloging.
		assertThrows(IllegalAccessError.class, () -> Cards.HelperProvider.librarianSeen.startCataloging(null));
		assertEquals("helper object", conan.findCatalogCard(String.class, null, "helper", null, null).getObject(String.class));
	}

	@Test
	void ipxIndexReadsComponentPluginIndexPathAndMessageNodes() throws IOException {
		write(dir.resolve("more/more.ipx"), "<lib><component name=\"spi\" file=\"spi.v\"/></lib>");
		write(dir.resolve("more/x.card"), "fromCard");
		write(dir.resolve("sub/y.card"), "fromPath");
		// One index with each node kind: a versioned component with a source file, a typed plugin,
		// nested index files of both kinds, a folder path and a message.
		Path ipx = write(dir.resolve("lib.ipx"), "<lib>"
				+ "<component name=\"uart\" version=\"2.1\" file=\"ip/uart.v\"><sourceFile file=\"rx.v\"/></component>"
				+ "<plugin name=\"helper\" type=\"java.lang.String\" file=\"h.jar\"/>"
				+ "<index file=\"more/more.ipx\"/><index file=\"more/x.card\"/><path path=\"sub\"/>"
				+ "<message level=\"Warning\">hello</message></lib>");
		Conan conan = lineConan();
		conan.addPluginPath(ipx.toString(), "");
		MessageLogger log = MessageLogger.create();
		conan.startCataloging(log);
		List<ICatalogCard> cards = conan.getCatalogCards(null);
		// Cards come sorted by name. Those read from .card files have no card file, while
		// component and plugin files resolve against the index's folder.
		assertEquals(List.of("fromCard", "fromPath", "helper", "spi", "uart"), names(cards));
		assertEquals(Arrays.asList(null, null, dir + "/h.jar", dir + "/more/spi.v", dir + "/ip/uart.v"), cardFiles(cards));
		ICatalogCard uart = cards.get(4);
		// Components are typed IElementClass/IModule; a plugin gets only its declared type.
		assertEquals(List.of(IElementClass.class, IModule.class, "2.1"),
				List.of(uart.getType(), uart.getSubtype(), uart.getVersion().toString()));
		// A sourceFile resolves against the component file's folder, ip/, not against the index
		// folder.
		assertEquals(List.of(new File(dir + "/ip/rx.v")), new ArrayList<>(uart.getSourceFiles()));
		assertEquals(String.class, cards.get(2).getType());
		assertNull(cards.get(2).getSubtype());
		// The message is logged at its stated level, with the index path appended.
		assertEquals(List.of("hello (from " + ipx + ")"), texts(log, EMessageLevel.Warning));
	}

	@Test
	void ipxPathsExpandEnvironmentAndProjectVariables() {
		// The expected values read HOME from the environment, as the $HOME forms do.
		String home = System.getenv("HOME");
		Conan conan = Conan.create();
		conan.setProjectVariable("ROOT", "/r");
		MessageLogger log = MessageLogger.create();
		// $NAME and ${NAME} expand environment variables, and $$NAME and $${NAME} expand project
		// variables. An unknown project variable stays literal, and the path is then taken
		// relative to the base folder. Messages are expanded too and default to Info.
		conan.analyzeIpxString(dir + "/", "<lib>"
				+ "<component name=\"a\" file=\"$HOME/a.v\"/><component name=\"b\" file=\"${HOME}/b.v\"/>"
				+ "<component name=\"c\" file=\"$$ROOT/c.v\"/><component name=\"d\" file=\"$${ROOT}/d.v\"/>"
				+ "<component name=\"e\" file=\"$$NOPE/e.v\"><sourceFile file=\"$$ROOT/s.v\"/></component>"
				+ "<message>at $$ROOT</message></lib>", log);
		List<ICatalogCard> cards = conan.getCatalog().getCatalogCards();
		assertEquals(List.of(home + "/a.v", home + "/b.v", "/r/c.v", "/r/d.v", dir + "/$$NOPE/e.v"), cardFiles(cards));
		assertEquals(List.of(new File("/r/s.v")), new ArrayList<>(cards.get(4).getSourceFiles()));
		assertTrue(texts(log, EMessageLevel.Info).contains("at /r (from " + dir + "/)"));
	}

	@Test
	void pathMetTwiceWarnsAndIsSkippedAndMalformedIndexLogsBadIpx() throws IOException {
		write(dir.resolve("sub/y.card"), "y");
		// Comma-separated paths: the blank entry is ignored, and ./sub names the same folder as
		// sub.
		Path twice = write(dir.resolve("twice.ipx"), "<lib><path path=\"sub, ,./sub\"/></lib>");
		// Truncated XML: reading the index fails, but the folder's z.card is still found.
		Path bad = write(dir.resolve("bad/bad.ipx"), "<lib><component");
		write(dir.resolve("bad/z.card"), "z");
		Conan conan = lineConan();
		conan.addPluginPath(twice.toString(), "");
		conan.addPluginPath(dir + "/bad", "");
		MessageLogger log = MessageLogger.create();
		conan.startCataloging(log);
		assertEquals(List.of("y", "z"), names(conan.getCatalogCards(null)));
		String sub = dir + "/sub";
		// The second visit to sub is warned about and skipped.
		assertEquals(List.of("Path " + sub + ", reached again after " + sub + ", was already searched; skipped"),
				texts(log, EMessageLevel.Warning));
		// A string index that is not XML is reported against its base folder.
		conan.analyzeIpxString(dir + "/", "not xml", log);
		List<String> errors = texts(log, EMessageLevel.Error);
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).startsWith("Could not read index " + bad + ": "), errors.get(0));
		assertTrue(errors.get(1).startsWith("Could not read index " + dir + "/: "), errors.get(1));
		// The failed indexes add no cards.
		assertEquals(2, conan.getCatalog().getCatalogCardCount());
	}

	@Test
	@SuppressWarnings("deprecation")
	void factoriesAddedWithoutExtensionsMatchNothingAndExtensionsIgnoreCase() throws IOException {
		Path a = write(dir.resolve("p/a.card"), "a");
		Path b = write(dir.resolve("p/b.TXT"), "");
		Conan conan = lineConan();
		TxtFactory txt = new TxtFactory();
		// Added without extensions, the factory matches no file, so b.TXT is not analysed. Adding
		// a second TxtFactory keeps the first: there are two factories, and the case-insensitive
		// name lookup returns txt.
		conan.addFactory((ICatalogCardFactory) txt);
		conan.addFactory(new TxtFactory(), "origin");
		assertEquals(2, conan.getFactoryInfos().size());
		FactoryInfo fi = conan.getFactoryInfo("txtfactory");
		assertSame(txt, fi.getFactory());
		assertEquals(List.of(), fi.getExtensions());
		assertSame(conan.getPublicLibrarian(), TxtFactory.librarian);
		conan.addPluginPath(dir + "/p", "");
		assertEquals(List.of("a"), names(conan.getCatalogCards(null)));

		conan.removeFactory(txt);
		assertNull(conan.getFactoryInfo("TxtFactory"));
		// With .txt given, b.TXT is matched despite its upper-case extension, and a.card still
		// goes to LineFactory.
		conan.addFactory(new TxtFactory(), null, ".txt");
		assertEquals(List.of("txt:b.TXT"), names(conan.analyse(b.toFile(), false, null)));
		assertEquals(List.of("a"), names(conan.analyse(a.toFile(), false, null)));
		Conan other = Conan.create();
		// The list form of addFactory also hands over the public librarian.
		other.addFactory(new TxtFactory(), List.of(".txt"), null);
		assertSame(other.getPublicLibrarian(), TxtFactory.librarian);
	}

	@Test
	void throwingFactoryIsLoggedAndBadCardsAreDroppedWhileTheSearchGoesOn() throws IOException {
		Path boom = write(dir.resolve("p/a.card"), "boom");
		write(dir.resolve("p/b.card"), "b");
		write(dir.resolve("p/c.txt"), "");
		Conan conan = lineConan();
		// TxtFactory runs on c.txt alongside LineFactory.
		conan.addFactory(new TxtFactory(), "here", ".txt");
		conan.addPluginPath(dir + "/p", "");
		MessageLogger log = MessageLogger.create();
		conan.startCataloging(log);
		// The error for a.card reports an IllegalStateException with the factory origin, null
		// here. The search still reads b.card and c.txt, and keeps only TxtFactory's good card.
		assertEquals(List.of("b", "txt:c.txt"), names(conan.getCatalogCards(null)));
		assertEquals(List.of("The factory from null failed on " + boom + ": java.lang.IllegalStateException: boom in a.card"),
				texts(log, EMessageLevel.Error));
	}

	@Test
	void addFactoriesLoadsMarkedClassesOfJarsAndFolders() throws Exception {
		String line = Cards.LineFactory.class.getName();
		// Manifest sections mark the factory classes. The missing class gives a warning, and
		// Extensions is split at commas, with spaces trimmed and case kept.
		Path jar = Jars.writeJar(dir.resolve("f/line.jar"), MF + "\nName: no.such.Factory\nICatalogCardFactory: true\n\nName: "
				+ line + "\nICatalogCardFactory: true\nExtensions: .CARD , .line\n", Cards.LineFactory.class);
		// Marked false, so nothing is loaded from this jar.
		Jars.writeJar(dir.resolve("f/unmarked.jar"), MF + "\nName: " + line + "\nICatalogCardFactory: false\n");
		// gen.GenFactory lives only in gen/, which only the EntityLoader's Class-Path reaches
		Path src = write(dir.resolve("src/gen/GenFactory.java"),
				"package gen; public class GenFactory extends " + Cards.LineFactory.class.getCanonicalName() + " {}");
		String cp = where(Cards.class) + File.pathSeparator + where(ICatalogCardFactory.class);
		// Compiles GenFactory against the locations of Cards and ICatalogCardFactory; exit code 0
		// means it compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir + "/gen", "-cp", cp, src.toString()));
		// A class folder manifest with EntityLoader and a Class-Path that reaches gen/ two levels
		// up.
		Jars.writeFolder(dir.resolve("f/classes"), MF + "EntityLoader: true\nClass-Path: ../../gen/\n\nName: gen.GenFactory\n"
				+ "ICatalogCardFactory: true\n");
		Conan conan = Conan.create();
		MessageLogger log = MessageLogger.create();
		String jars = dir + "/f/*.jar", folder = dir + "/f/classes/META-INF/MANIFEST.MF";
		// Each call loads one factory: from line.jar, from the class folder, and the built-in
		// JarFactory by a case-insensitive name. A glob that matches nothing loads none.
		assertEquals(1, conan.addFactories(jars, log));
		List<String> warnings = texts(log, EMessageLevel.Warning);
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).startsWith("Could not load no.such.Factory: java.lang.ClassNotFoundException"), warnings.get(0));
		assertEquals(1, conan.addFactories(folder, log));
		assertEquals(1, conan.addFactories("jarfactory", log));
		assertEquals(0, conan.addFactories(dir + "/none/*.jar", log));
		FactoryInfo fi = conan.getFactoryInfo(line);
		assertEquals(List.of(List.of(".CARD", ".line"), jar.toString(), jars),
				List.of(fi.getExtensions(), fi.getFactoryFile(), fi.getPathPattern()));
		fi = conan.getFactoryInfo("gen.GenFactory");
		// GenFactory has no Extensions attribute and gets a list holding one empty string; its
		// factory file is the folder with a trailing slash.
		assertEquals(List.of(List.of(""), dir + "/f/classes/"), List.of(fi.getExtensions(), fi.getFactoryFile()));
		assertEquals(List.of(".jar"), conan.getFactoryInfo("JarFactory").getExtensions());
		// The report lists each factory path once, then the total.
		assertTrue(conan.toString().startsWith("# factory paths\n#     " + jars + "\n#     " + folder + "\n#     " + dir
				+ "/none/*.jar\n#     (3 factories found)\n# search paths\n"), conan.toString());

		write(dir.resolve("p/a.card"), "a");
		write(dir.resolve("p/t.txt"), "t");
		conan.addPluginPath(dir + "/p", "");
		// a.card is read twice, by LineFactory and by GenFactory, whose empty extension also takes
		// t.txt.
		assertEquals(List.of("a", "a", "t"), names(conan.getCatalogCards(null)));
	}

	/**
	 * The folder or jar the class was loaded from, as a file path.
	 */
	private static String where(Class<?> klass) throws Exception {
		return Path.of(klass.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	@Test
	void jarFactoryCataloguesCardAndProviderEntriesThroughConan() throws IOException {
		// One card class and one provider class, each marked by its manifest section.
		Path jar = Jars.writeJar(dir.resolve("p/cards.jar"), MF + "\nName: " + UART + "\nICatalogCard: true\n\nName: "
				+ Cards.HelperProvider.class.getName() + "\nICatalogCardProvider: true\n",
				Cards.UartCard.class, Cards.HelperProvider.class);
		Conan conan = Conan.create();
		conan.addFactories("JarFactory", null);
		conan.addPluginPath(dir + "/p", "");
		conan.startCataloging(null);
		assertEquals(List.of("helper", "uart"), names(conan.getCatalogCards(null)));
		// Found with version 1.0. Its object, source file and card file all come from the jar, and
		// its factory info names JarFactory.
		ICatalogCard uart = conan.findCatalogCard(IElementClass.class, IModule.class, "uart", Version.create("1.0"), null);
		assertEquals("uart object", uart.getObject(String.class));
		assertEquals(List.of(jar.toFile()), new ArrayList<>(uart.getSourceFiles()));
		assertEquals(jar.toString(), conan.getCardInfo(uart).getCardFile());
		assertEquals("JarFactory", conan.getCatalogCardFactoryInfo(uart).getSimpleName());
		assertSame(conan.getPublicLibrarian(), Cards.HelperProvider.librarianSeen);
	}

	@Test
	void jarFactoryNamesTheMissingClassPathJarAndStillReadsTheOtherEntries() throws IOException {
		// Class-Path names a jar that does not exist, and one of the marked classes is absent.
		Path jar = Jars.writeJar(dir.resolve("p/cards.jar"), MF + "Class-Path: lib/absent.jar\n\nName: no.such.Card\n"
				+ "ICatalogCard: true\n\nName: " + UART + "\nICatalogCard: true\n", Cards.UartCard.class);
		Conan conan = Conan.create();
		conan.addFactories("jarfactory", null);
		MessageLogger log = MessageLogger.create();
		// The good entry is still read. The warnings name the jar, the failing class and the
		// missing Class-Path jar, resolved against the jar's folder.
		assertEquals(List.of("uart"), names(conan.analyse(jar.toFile(), false, log)));
		assertEquals(List.of("While analyzing jar file: " + jar, "  Internal error: no.such.Card",
				"  Creating ICatalogCard no.such.Card", "  This may be because the following files were not found:",
				"    " + dir + "/p/lib/absent.jar"), texts(log, EMessageLevel.Warning));
	}

	@Test
	void jarFactoryReadsBothMarkedSectionAsCardListsMissingFilesOnceAndGivesNullWithoutMarks() throws IOException {
		JarFactory factory = new JarFactory();
		MessageLogger log = MessageLogger.create();
		// A section marked both ways yields a single card.
		Path both = Jars.writeJar(dir.resolve("both.jar"), MF + "\nName: " + UART + "\nICatalogCard: true\nICatalogCardProvider: true\n");
		assertEquals(List.of("uart"), names(factory.analyseFile(both.toFile(), log)));
		Path two = Jars.writeJar(dir.resolve("two.jar"), MF + "Class-Path: gone.jar\n\nName: no.Card\nICatalogCard: true\n\n"
				+ "Name: no.Provider\nICatalogCardProvider: true\n");
		// No class loads, so the result is null. The eight warnings list the missing files only
		// once for the jar.
		assertNull(factory.analyseFile(two.toFile(), log));
		List<String> warnings = texts(log, EMessageLevel.Warning);
		assertEquals(8, warnings.size());
		assertEquals(1, Collections.frequency(warnings, "  This may be because the following files were not found:"));
		assertTrue(warnings.contains("  Creating ICatalogCardProvider no.Provider"));
		// "yes" is not a mark, so nothing is read. Neither this jar nor one without a manifest
		// adds messages, since the count stays at 8.
		Path unmarked = Jars.writeJar(dir.resolve("unmarked.jar"), MF + "\nName: " + UART + "\nICatalogCard: yes\n");
		assertNull(factory.analyseFile(unmarked.toFile(), log));
		Path bare = dir.resolve("bare.jar");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bare))) {
			zip.putNextEntry(new ZipEntry("a.txt"));
		}
		assertNull(factory.analyseFile(bare.toFile(), log));
		assertEquals(8, log.getMessages().size());
		// Neither jar may stay open after analyseFile returns.
		List<Path> open = openFiles();
		assertFalse(open.contains(unmarked.toRealPath()) || open.contains(bare.toRealPath()), open.toString());
	}

	/** The files this JVM holds open, read from /proc/self/fd. */
	private static List<Path> openFiles() throws IOException {
		List<Path> result = new ArrayList<Path>();
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds) {
				// A descriptor can close between the listing and the link read; such entries are
				// skipped.
				try {
					result.add(Files.readSymbolicLink(fd));
				} catch (IOException e) {
					// closed while listed
				}
			}
		}
		return result;
	}

	@Test
	void analyzerStopsBelowFoldersWithCardsUnlessAskedToDescend() throws IOException {
		write(dir.resolve("t/a/a.card"), "a");
		write(dir.resolve("t/a/deeper/d.card"), "d");
		write(dir.resolve("t/b/c/c.card"), "c");
		String pattern = dir + "/t/**/*.card";
		for (boolean descend : new boolean[] { false, true }) {
			Analyzer analyzer = Analyzer.create();
			// Only .card files are read; the same tree is searched first without descent, then
			// with it.
			analyzer.addFactory(new Cards.LineFactory(), null, List.of(".card"));
			analyzer.setDescendAdjacentDirectories(descend);
			List<String> found = new ArrayList<>();
			MessageLogger log = MessageLogger.create();
			int files = analyzer.analyze(pattern, ci -> found.add(ci.getCard().getName()), log);
			// Without descent, a/deeper is not searched because a already held a card. b holds
			// none, so b/c is still reached.
			assertEquals(descend ? List.of("a", "d", "c") : List.of("a", "c"), found);
			// analyze returns the number of files analysed and reports it in the first Info
			// message.
			assertEquals(found.size(), files);
			assertTrue(texts(log, EMessageLevel.Info).get(0).startsWith("Searched " + pattern + ": " + files + " files in "));
		}
	}
}
