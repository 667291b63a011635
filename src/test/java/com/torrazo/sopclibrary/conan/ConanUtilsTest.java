/*
 * Tests the ConanUtils librarian creators by writing factory jars, ipx indexes and source files
 * under a temporary directory, then checking which factories survive, the order of search paths,
 * which cards are found and which cache directory is chosen. Jars mark the nested factory classes
 * in their manifests with per-class extensions, which drive approval and pruning. The environment
 * test starts Child in a separate JVM with a controlled environment and matches its printed output
 * in order. The helpers factories, names and paths turn a Conan into sorted or ordered strings so
 * assertions compare plain collections.
 */
package com.torrazo.sopclibrary.conan;

import static com.torrazo.sopclibrary.testsupport.Logs.texts;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopclibrary.conan.Analyzer.FactoryInfo;
import com.torrazo.sopclibrary.testsupport.Jars;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the ConanUtils creators, the factory approval and pruning rules, the cache directory
 * order and the environment variables each creator reads (these in a child JVM).
 */
class ConanUtilsTest {

	/**
	 * A fresh directory for each test; jar, file and child resolve everything under it, so
	 * expected strings are built from tmp.
	 */
	@TempDir
	Path tmp;

	private final MessageLogger log = MessageLogger.create();

	/** A factory making one plugin card per file, named by the file; its subclasses only differ by name. */
	public static class LegacyFactory implements ICatalogCardFactory {
		public void setLibrarian(ILibrarian librarian) { }

		/**
		 * Returns exactly one card for any file, named by the file, so card names in the tests
		 * equal source file names such as a.card.
		 */
		public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger) {
			CatalogCard c = CatalogCard.create();
			c.setName(file.getName());
			c.setType(String.class);
			return List.of(c);
		}
	}

	/**
	 * The subclasses behave the same; only the simple name differs, so each manifest section can
	 * give it its own extensions and approval outcome.
	 */
	public static class VariationFactory extends LegacyFactory { }

	public static class SurpriseFactory extends LegacyFactory { }

	public static class SwFactory extends LegacyFactory { }

	/** Builds each creator's librarian and prints it; run with the environment under test. */
	public static class Child {
		/**
		 * a[0] is the project directory and a[1] an extra directory registered as "old", which
		 * shows up as "(deprecated) old"; any further arguments go only to the jvgen creator.
		 */
		public static void main(String[] a) {
			IMessageLogger log = MessageLogger.create();
			LinkedHashMap<String, String> extra = new LinkedHashMap<String, String>();
			extra.put(a[1], "old");
			show("sopc", ConanUtils.createSopcLibrarian(log, null, null, null, a[0], extra));
			show("jvgen", ConanUtils.createJvgenLibrarian(log, Arrays.copyOfRange(a, 2, a.length), null, null));
			show("bsp", ConanUtils.createBspGeneratorLibrarian(log, null, null, null, null));
			// The version 9.1 matches the homeA/.altera.quartus/ip/9.1 folder that the environment
			// test expects to be read through HOME.
			Conan k = ConanUtils.createLibrarian81(log, "9.1", a[0]);
			show("81", k);
			System.out.print("cards: " + names(k.getCatalog(null)) + "\n");
		}

		static void show(String name, Conan k) {
			// The Conan's own text ends in a newline, so "factories:" starts a new line; a missing
			// cache directory prints as "null".
			System.out.print("== " + name + "\n" + k + "factories: " + factories(k) + "\ncache: "
					+ ConanUtils.getCacheDirectory(k) + "\n");
		}
	}

	static TreeSet<String> factories(Conan k) {
		TreeSet<String> result = new TreeSet<String>();
		for (FactoryInfo fi : k.getFactoryInfos())
			result.add(fi.getSimpleName() + (fi.isDiscoverable() ? "" : "-"));
		return result;
	}

	static TreeSet<String> names(List<ICatalogCard> cards) {
		TreeSet<String> result = new TreeSet<String>();
		for (ICatalogCard c : cards)
			result.add(c.getName());
		return result;
	}

	/**
	 * Unlike factories, this keeps the librarian's order, so tests can check the search path
	 * order.
	 */
	private static List<String> paths(Conan k) {
		List<String> result = new ArrayList<String>();
		for (Conan.PathInfo p : k.getPluginPaths())
			result.add(p.getPathPattern() + " < " + p.getDescription());
		return result;
	}

	/** A factory jar whose manifest marks each named nested class, followed by its Extensions (null for none). */
	private Path jar(String name, String... classAndExtensions) throws Exception {
		StringBuilder mf = new StringBuilder("Manifest-Version: 1.0\n");
		// Arguments come in class and extension pairs, so an odd count throws at i + 1;
		// ("SwFactory", ".sw") yields a section naming ConanUtilsTest$SwFactory with "Extensions:
		// .sw", and a null extension omits that line.
		for (int i = 0; i < classAndExtensions.length; i += 2) {
			mf.append("\nName: " + getClass().getName() + "$" + classAndExtensions[i] + "\nICatalogCardFactory: true\n");
			if (classAndExtensions[i + 1] != null)
				mf.append("Extensions: " + classAndExtensions[i + 1] + "\n");
		}
		return Jars.writeJar(tmp.resolve(name), mf.toString(), LegacyFactory.class, VariationFactory.class,
				SurpriseFactory.class, SwFactory.class);
	}

	private Path file(String name, String text) throws Exception {
		Path p = tmp.resolve(name);
		// Parent folders are created so nested names such as "project/p.ipx" work.
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	private static String ipx(String name) {
		// The card file is given relative to the project variable; the first test expects it to
		// resolve to the project directory plus "/rc.card".
		return "<library><component name=\"" + name + "\" version=\"1.0\" file=\"$${IP_PROJECTDIR}" + name
				+ ".card\" factory=\"legacyfactory\"/></library>";
	}


	@Test
	void librarian81ScreensFactoriesBeforeTheDollarAndPrefersTheProjectIndex() throws Exception {
		Path jarA = jar("fa/a.jar", "LegacyFactory", ".card", "VariationFactory", ".v", "SurpriseFactory", ".vhd");
		Path jarB = jar("fb/b.jar", "SwFactory", ".sw");
		Path project = file("project/root_components.ipx", ipx("rc")).getParent();
		Path other = file("project/other.ipx", ipx("other"));
		for (String f : List.of("a.card", "b.v", "c.vhd", "d.sw"))
			file("src/" + f, "x");
		// jarA comes before the $ and is screened, so SurpriseFactory is removed with a warning;
		// jarB comes after it, so SwFactory stays. Of the src files only a.card and d.sw become
		// cards, because VariationFactory is kept but not discoverable.
		Conan k = ConanUtils.createLibrarian81(log, "9.1", project.toString(), "--librarian-factory-path=" + jarA + " + $," + jarB,
				"--librarian-path=$+" + tmp.resolve("src"));
		assertEquals(new TreeSet<String>(List.of("JarFactory-", "LegacyFactory", "SwFactory", "VariationFactory-")), factories(k));
		assertEquals(List.of("Factory SurpriseFactory is not on the approved list and was removed"), texts(log, EMessageLevel.Warning));
		List<ICatalogCard> cards = k.getCatalog(null);
		assertEquals(new TreeSet<String>(List.of("a.card", "d.sw", "rc")), names(cards));
		// The test relies on rc being the third card returned for an empty template.
		ICatalogCard2 rc = (ICatalogCard2) k.getCatalogCards(CatalogCard.create()).get(2);
		assertEquals(List.of(project + "/rc.card", "LegacyFactory"), List.of(rc.getCardFile(), rc.getFactoryName()));
		String text = k.toString();
		// The text lists the factory paths and the factory count, then the project's
		// root_components.ipx as search path 1 with its match count.
		assertTrue(text.startsWith("# factory paths\n#     " + jarA + "\n#     " + jarB + "\n#     (4 factories found)\n# search paths\n# [  1] "
				+ project + "/root_components.ipx (" + project + "/root_components.ipx because ipx file) 1 found in "), text);
		assertTrue(text.contains("# [  2] " + tmp + "/src/* (" + tmp + "/src because command line switch) 2 found in "), text);
		// No cache switch was given, so this librarian has no cache directory.
		assertNull(ConanUtils.getCacheDirectory(k));

		// An explicit components ipx replaces root_components.ipx, so only "other" is catalogued.
		Conan given = ConanUtils.createLibrarian81(log, "9.1", project.toString(), "--components-ipx=" + other);
		assertEquals(new TreeSet<String>(List.of("other")), names(given.getCatalog(null)));
	}

	@Test
	void sopcLibrarianPrunesVerilogFactoriesAndJvgenKeepsThem() throws Exception {
		// SurpriseFactory lists two comma-separated extensions; SwFactory's uppercase .V survives
		// the pruning of the sopc librarian while the .v and .vhd factories are dropped.
		Path jar = jar("f/p.jar", "LegacyFactory", ".card", "VariationFactory", ".v", "SurpriseFactory", ".x, .vhd", "SwFactory", ".V");
		String p = Files.createDirectories(tmp.resolve("project")).toString();
		String extra = Files.createDirectories(tmp.resolve("extra")).toString();
		LinkedHashMap<String, String> more = new LinkedHashMap<String, String>();
		more.put(extra, "old parts");
		more.put(tmp + "/one.ipx", "one");
		String[] args = { "--librarian-factory-path=" + jar, "--librarian-cache-directory=" + tmp.resolve("cache") };
		Conan s = ConanUtils.createSopcLibrarian(log, args, p, more);
		assertEquals(new TreeSet<String>(List.of("LegacyFactory", "SwFactory")), factories(s));
		// The cache switch comes back with a trailing slash.
		assertEquals(tmp + "/cache/", ConanUtils.getCacheDirectory(s));
		assertEquals(List.of(p + "/* < classic project parts", p + "/*/class.ptf < classic project parts",
				p + "/ip/**/* < the project's ip folder", p + "/../ip/**/* < the ip folder beside the project",
				p + "/*/*_hw.tcl < upgraded classic project hardware parts", extra + "/* < (deprecated) old parts",
				extra + "/*/class.ptf < (deprecated) old parts", tmp + "/one.ipx < (deprecated) one"), paths(s));

		Conan j = ConanUtils.createJvgenLibrarian(log, args, p, more);
		// With the same arguments, jvgen keeps all four factories and the same search paths.
		assertEquals(new TreeSet<String>(List.of("LegacyFactory", "SurpriseFactory", "SwFactory", "VariationFactory")), factories(j));
		assertEquals(paths(s), paths(j));
		// The sopc creator rejects a components ipx switch by throwing an Error rather than
		// logging it.
		Error e = assertThrows(Error.class, () -> ConanUtils.createSopcLibrarian(log, new String[] { "--components-ipx=a.ipx" }, p, null));
		assertEquals("oof", e.getMessage());
	}

	@Test
	void bspLibrarianKeepsOnlySwTclAndManifestFactories() throws Exception {
		Path jar = jar("f/b.jar", "SwFactory", "_sw.tcl", "LegacyFactory", ".card, MANIFEST.MF", "VariationFactory", ".v",
				"SurpriseFactory", null);
		Conan b = ConanUtils.createBspGeneratorLibrarian(log, tmp + "/a + " + tmp + "/b", jar.toString(), "true", "no");
		assertEquals(new TreeSet<String>(List.of("LegacyFactory", "SwFactory")), factories(b));
		assertEquals(List.of(tmp + "/a < command line switch", tmp + "/b < command line switch"), paths(b));
		assertNull(ConanUtils.getCacheDirectory(b));
	}

	@Test
	void creatorsReadTheirEnvironmentVariables() throws Exception {
		// The jar sits under QUARTUS_ROOTDIR's factories folder, so each creator finds it through
		// the *.jar pattern.
		jar("quartus/common/librarian/factories/f.jar", "LegacyFactory", ".card", "VariationFactory", ".v", "SwFactory", "_sw.tcl");
		file("iproot/library.ipx", ipx("g"));
		file("ip/f.ipx", ipx("fallback"));
		file("homeA/.altera.quartus/ip/9.1/u.ipx", ipx("u"));
		String p = file("project/p.ipx", ipx("p")).getParent().toString();
		for (String d : List.of("megacore", "sbp", "kit", "kittest", "extra", "homeB"))
			Files.createDirectories(tmp.resolve(d));
		Map<String, String> env = new HashMap<String, String>();
		// Each variable is set to an absolute path under tmp.
		for (String n : List.of("QUARTUS_ROOTDIR=quartus", "IP_ROOTDIR=iproot", "MEGACORE_ROOT=megacore", "SOPC_BUILDER_PATH=sbp",
				"SOPC_KIT_NIOS2=kit", "SOPC_KIT_NIOS2TEST=kittest", "IP_CACHEDIR=ipcache", "HOME=homeA"))
			env.put(n.split("=")[0], tmp + "/" + n.split("=")[1]);
		// This argument reaches only jvgen, which then prints "cache: null" while sopc and bsp use
		// IP_CACHEDIR.
		String a = child(env, "--librarian-cache-directory=false");
		String q = tmp + "/quartus/";
		String[] expectedA = { "== sopc\n# factory paths\n#     " + q + "common/librarian/factories/*.jar\n",
				line(q + "sopc_builder/model/lib/com.torrazo.sopcmodel.jar", null, "built-in model jars"),
				line(tmp + "/iproot/library.ipx", null, "the IP root's library.ipx"),
				line(tmp + "/sbp/*", null, "$SOPC_BUILDER_PATH"),
				line(tmp + "/kittest/components/*/class.ptf", null, "$SOPC_KIT_NIOS2TEST"),
				line(tmp + "/extra/*", null, "(deprecated) old"),
				"factories: [JarFactory, LegacyFactory, SwFactory]\ncache: " + tmp + "/ipcache/\n== jvgen\n",
				"factories: [JarFactory, LegacyFactory, SwFactory, VariationFactory]\ncache: null\n== bsp\n",
				line(tmp + "/kit/library.ipx", null, "$SOPC_KIT_NIOS2"),
				line(tmp + "/sbp/*_sw.tcl", null, "$SOPC_BUILDER_PATH"),
				"factories: [SwFactory]\ncache: " + tmp + "/ipcache/\n== 81\n",
				"factories: [JarFactory-, LegacyFactory, VariationFactory-]\ncache: null\ncards: [g, p, u]\n" };
		assertInOrder(a, expectedA);
		// While IP_ROOTDIR is set, MEGACORE_ROOT is not used by any creator.
		assertFalse(a.contains("megacore"), a);

		// Once these are removed, MEGACORE_ROOT supplies "everything under the IP root", the cache
		// falls back to HOME's ip_cache, and the 81 catalogue picks up fallback instead of g and
		// u.
		for (String n : List.of("IP_ROOTDIR", "SOPC_BUILDER_PATH", "SOPC_KIT_NIOS2", "SOPC_KIT_NIOS2TEST", "IP_CACHEDIR"))
			env.remove(n);
		env.put("HOME", tmp + "/homeB");
		String b = child(env);
		assertInOrder(b, "cache: " + tmp + "/homeB/.altera.quartus/ip_cache/\n== jvgen\n",
				line(tmp + "/megacore/**/*", null, "everything under the IP root"), "cache: " + tmp + "/homeB/.altera.quartus/ip_cache/\n== bsp\n",
				line(tmp + "/megacore/**/*_sw.tcl", null, "everything under the IP root"), "== 81\n", "cards: [fallback, p]\n");
		assertFalse(b.contains("kit") || b.contains("sbp") || b.contains("iproot"), b);

		// The value "0" turns the cache off in all three creators that had one.
		env.put("IP_CACHEDIR", "0");
		String c = child(env);
		assertInOrder(c, "cache: null\n== jvgen\n", "cache: null\n== bsp\n", "cache: null\n== 81\n");
		assertFalse(c.contains("cache: /"), c);
	}

	private static String line(String pattern, String original, String reason) {
		// The original defaults to the pattern itself, matching lines whose pattern was not
		// rewritten.
		return "# [  ?] " + pattern + " (" + (original == null ? pattern : original) + " because " + reason + ") \n";
	}

	private static void assertInOrder(String text, String... parts) {
		int at = 0;
		// Each part must be found after the end of the previous match, which enforces order while
		// allowing other text between parts: in "xaxb", "a" is at 1, the search resumes at 2 and
		// "b" is found at 3.
		for (String part : parts) {
			int found = text.indexOf(part, at);
			assertTrue(found >= 0, "missing after " + at + ": " + part + "\nin:\n" + text);
			at = found + part.length();
		}
	}

	private String child(Map<String, String> env, String... jvgenArgs) throws Exception {
		// The child runs with the same java binary and class path; its arguments are the project
		// directory, the extra directory, then any jvgen arguments.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Child.class.getName(), tmp + "/project", tmp + "/extra"));
		command.addAll(List.of(jvgenArgs));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		// All eight variables are cleared first so values inherited from the running JVM cannot
		// leak in; only those in env are then set.
		pb.environment().keySet().removeAll(List.of("QUARTUS_ROOTDIR", "IP_ROOTDIR", "MEGACORE_ROOT", "SOPC_BUILDER_PATH",
				"SOPC_KIT_NIOS2", "SOPC_KIT_NIOS2TEST", "IP_CACHEDIR", "HOME"));
		pb.environment().putAll(env);
		Process process = pb.start();
		// The output is read fully before waiting, so the child cannot block on a full pipe;
		// stderr is merged in, so a nonzero exit reports everything it printed.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), out);
		return out;
	}
}
