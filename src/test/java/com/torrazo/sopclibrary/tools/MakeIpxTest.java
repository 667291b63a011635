/*
 * Tests the two .ipx writers, MakeIpx.writeIpxFile and SbMakeIpx.nowriteIpxFile, side by side, and
 * also runs SbMakeIpx.makeIpx end to end. The two writer tests loop over WRITERS, so each body
 * runs once per writer. The round-trip test writes an index, reads it back through a Conan that
 * has LineFactory registered, and compares per-card signature strings. The bad-input test checks
 * the exact error messages and that no file appears. The makeIpx test builds a jar holding
 * UartCard, checks that paths under ROOT become ${ROOT}, and expects a return of 1 when the output
 * folder is missing.
 */
package com.torrazo.sopclibrary.tools;

import static com.torrazo.sopclibrary.testsupport.Logs.texts;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopclibrary.testsupport.Cards;
import com.torrazo.sopclibrary.testsupport.Jars;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of writing .ipx indexes: MakeIpx.writeIpxFile, SbMakeIpx.nowriteIpxFile and SbMakeIpx.makeIpx.
 */
class MakeIpxTest {

	@TempDir
	Path tmp;

	/**
	 * Matches the signature of both writers so they can be held as method references; true means
	 * the index was written.
	 */
	private interface Writer {
		boolean write(File out, List<ICatalogCard> cards, IMessageLogger logger);
	}

	/**
	 * A writer's position in this list names its output file, giving lib0.ipx and lib1.ipx.
	 */
	private static final List<Writer> WRITERS = List.of(MakeIpx::writeIpxFile, SbMakeIpx::nowriteIpxFile);

	/**
	 * Fills every field that sigs compares, with the display name upper-cased and a fixed version
	 * and fixed categories.
	 */
	private static CatalogCard card(String name, Class<?> type, Class<?> subtype, String factory, String file) {
		CatalogCard c = CatalogCard.create();
		c.setName(name);
		c.setDisplayName(name.toUpperCase());
		c.setVersion(Version.create("1.2"));
		c.setDescription("about " + name);
		c.setCategories(new String[] { "io", "misc" });
		c.setType(type);
		c.setSubtype(subtype);
		c.setFactoryName(factory);
		c.setFilePath(file);
		return c;
	}

	/**
	 * Joins nine fields with "|" into one string per card, so a single list comparison checks
	 * order and every field; the cast throws if a card is not an ICatalogCard2.
	 */
	private static List<String> sigs(List<ICatalogCard> cards) {
		List<String> result = new ArrayList<String>();
		for (ICatalogCard c : cards) {
			ICatalogCard2 c2 = (ICatalogCard2) c;
			result.add(String.join("|", c.getName(), c.getDisplayName(), "" + c.getVersion(), c.getDescription(),
					"" + c.getCategories(), "" + c.getType(), "" + c.getSubtype(), c2.getFactoryName(), c2.getCardFile()));
		}
		return result;
	}


	@Test
	void writtenIndexReadsBackAsTheSameCards() throws Exception {
		String src = tmp.resolve("src").toString();
		// The first card's file lies under tmp/src, beside the index; the second lies outside tmp,
		// in its parent folder.
		List<ICatalogCard> cards = List.of(card("comp", IElementClass.class, IModule.class, "LineFactory", src + "/a.card"),
				card("plug", String.class, null, "LineFactory", tmp.getParent() + "/elsewhere/b.card"));
		for (Writer w : WRITERS) {
			MessageLogger log = MessageLogger.create();
			File out = tmp.resolve("lib" + WRITERS.indexOf(w) + ".ipx").toFile();
			assertTrue(w.write(out, cards, log));
			assertEquals(List.of(), texts(log, EMessageLevel.Error));
			String xml = Files.readString(out.toPath());
			// A file under the index's folder is written relatively: tmp/src/a.card becomes
			// "src/a.card".
			assertTrue(xml.contains("file=\"src/a.card\""), xml);
			// The IElementClass card is expected as a component and the String card as a plugin.
			assertTrue(xml.contains("<component ") && xml.contains("<plugin "), xml);

			Conan k = Conan.create();
			k.addFactory(new Cards.LineFactory());
			k.addPluginPath(out.toString(), "test");
			k.startCataloging(log);
			// Since sigs includes the card file, the reader must turn "src/a.card" back into the
			// same absolute path.
			assertEquals(sigs(cards), sigs(k.getCatalog(null)));
		}
	}

	@Test
	void writersLogEveryBadCardAndWriteNothing() {
		// One good card, a null, UartCard (not an ICatalogCard2), and card c with no factory and
		// no file.
		List<ICatalogCard> cards = Arrays.asList(card("good", String.class, null, "LineFactory", "/x/g.card"), null,
				new Cards.UartCard(), card("c", String.class, null, null, null));
		for (Writer w : WRITERS) {
			MessageLogger log = MessageLogger.create();
			File out = tmp.resolve("bad.ipx").toFile();
			// A single bad card fails the whole write, even though "good" is valid; card c logs
			// two errors, and each of the two null-argument calls logs one more.
			assertFalse(w.write(out, cards, log));
			assertFalse(w.write(null, cards, log));
			assertFalse(w.write(out, null, log));
			// Both writers use bad.ipx, and it still does not exist after either of them.
			assertFalse(out.exists());
			assertEquals(List.of("null card in list", "card uart was not ICatalogCard2", "card c has null factoryName",
					"card c has null cardFile", "outputFile and cards must be spec'd", "outputFile and cards must be spec'd"),
					texts(log, EMessageLevel.Error));
		}
	}

	@Test
	void makeIpxWritesTheIndexAndHandsItsMessagesToTheCallersLogger() throws Exception {
		Path src = tmp.resolve("src");
		// The manifest section named by UartCard's class marks it with ICatalogCard: true.
		Jars.writeJar(src.resolve("uart.jar"), "Manifest-Version: 1.0\n\nName: " + Cards.UartCard.class.getName()
				+ "\nICatalogCard: true\n", Cards.UartCard.class);
		Files.createDirectories(tmp.resolve("out"));
		String out = tmp.resolve("out/lib.ipx").toString();
		MessageLogger log = MessageLogger.create();
		// A return of 0 means success; mapping ROOT to tmp makes paths under tmp appear as
		// ${ROOT}.
		assertEquals(0, SbMakeIpx.makeIpx(src.toString(), out, Map.of("ROOT", tmp.toString()), log));
		List<String> infos = texts(log, EMessageLevel.Info);
		// Only the first and the last info message are checked.
		assertEquals(List.of("Factories: JarFactory", "Found 1 cards"), List.of(infos.get(0), infos.get(infos.size() - 1)));
		String xml = Files.readString(Path.of(out));
		assertTrue(xml.contains("<component ") && xml.contains("name=\"uart\"") && xml.contains("factory=\"JarFactory\"")
				&& xml.contains("file=\"${ROOT}/src/uart.jar\""), xml);
		// No absolute tmp path may remain in the index.
		assertFalse(xml.contains(tmp.toString()), xml);

		MessageLogger log2 = MessageLogger.create();
		String missing = tmp.resolve("no/lib.ipx").toString();
		// The folder tmp/no is never created, so the write fails, makeIpx returns 1, and it logs
		// exactly one error naming the path.
		assertEquals(1, SbMakeIpx.makeIpx(src.toString(), missing, Map.of(), log2));
		assertEquals(List.of("Could not write " + missing), texts(log2, EMessageLevel.Error));
	}
}
