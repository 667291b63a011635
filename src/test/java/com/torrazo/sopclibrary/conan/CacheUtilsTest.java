/*
 * Runs Conan searches on a temporary source folder with a cache directory, then checks what
 * CacheUtils writes there and reads back. The factories keep static run counters. Each test reads
 * a baseline first and asserts the difference, which separates a search served from the cache (no
 * new run) from a fresh analysis. One MessageLogger collects the messages of every search in a
 * test, so the warning and error checks at the end cover all of its searches.
 */
package com.torrazo.sopclibrary.conan;

import static com.torrazo.sopclibrary.testsupport.Logs.texts;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopclibrary.conan.Analyzer.FactoryInfo;
import com.torrazo.sopclibrary.conan.Catalog.CardInfo;
import com.torrazo.sopclibrary.testsupport.Cards.LineFactory;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.extensions.ICatalogCardFactory2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.Version;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the card cache: writing, reusing, thawing and staleness, through a Conan search.
 */
class CacheUtilsTest {

	@TempDir
	Path tmp;

	private final MessageLogger log = MessageLogger.create();

	/** One card "dep" per ".src" file, whose source file is dep.txt beside it. */
	public static class DepFactory implements ICatalogCardFactory2 {
		/**
		 * Shared by every instance and every test, so only differences from a value read earlier
		 * mean anything.
		 */
		static int runs;

		public void setLibrarian(ILibrarian librarian) { }

		public String[] getFileExtensions() { return new String[] { ".src" }; }

		public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger) {
			runs++;
			CatalogCard c = CatalogCard.create();
			c.setName("dep");
			c.setType(String.class);
			// The card records dep.txt beside the analysed file as its source file; the staleness
			// test changes that file's size.
			c.setSourceFiles(List.of(new File(file.getParentFile(), "dep.txt").getPath()));
			return List.of(c);
		}
	}

	/**
	 * The factory and cache directory are set before startCataloging, which then searches tmp/src;
	 * the Conan is returned so its state can be inspected.
	 */
	private Conan search(ICatalogCardFactory2 factory, String cache) {
		Conan k = Conan.create();
		k.addFactory(factory);
		k.setCacheDirectory(cache);
		k.addPluginPath(tmp.resolve("src").toString(), "test");
		k.startCataloging(log);
		return k;
	}

	/**
	 * Creates tmp/src on first use, so tests can write files in any order.
	 */
	private Path write(String name, String text) throws Exception {
		Path p = tmp.resolve("src").resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}


	@Test
	void secondSearchTakesCardsFromCacheAndThawsTheFileOnce() throws Exception {
		Path file = write("pair.card", "alpha\nbeta\n");
		String cache = tmp.resolve("cache").toString();
		search(new LineFactory(), cache);
		// Expected cache file name: the absolute path without its leading slash, lowercased, with
		// slashes turned into underscores, plus .cache. For example, /tmp/j/src/pair.card gives
		// tmp_j_src_pair.card.cache, inside a folder named after the factory.
		String name = file.toString().substring(1).toLowerCase().replace('/', '_') + ".cache";
		assertTrue(Files.isRegularFile(tmp.resolve("cache/LineFactory/" + name)), name);
		// The cache folder also gets a notes.txt equal to the cacheNotes.txt resource stored
		// beside CacheUtils.
		try (InputStream in = CacheUtils.class.getResourceAsStream("cacheNotes.txt")) {
			assertEquals(new String(in.readAllBytes()), Files.readString(tmp.resolve("cache/notes.txt")));
		}

		// Baseline of the static counter; the second search must not analyse the file again.
		int runs = LineFactory.runs;
		Conan k = search(new LineFactory(), cache);
		assertEquals(runs, LineFactory.runs);
		FactoryInfo fi = k.getFactoryInfo("LineFactory");
		// Both cards come from the cache and none from a fresh analysis, so getPluginsFound stays
		// 0 until an object is fetched.
		assertEquals(2, fi.getCachePluginsFound());
		assertEquals(2, fi.getCacheFilesChecked());
		assertEquals(0, fi.getPluginsFound());
		List<ICatalogCard> cards = k.getCatalog(null);
		assertEquals(List.of("alpha", "beta"), List.of(cards.get(0).getName(), cards.get(1).getName()));
		// Cached cards start unloaded but still carry their card file and factory name.
		assertFalse(k.getCardInfo(cards.get(1)).isLoaded());
		assertEquals(file.toString(), ((ICatalogCard2) cards.get(0)).getCardFile());
		assertEquals("LineFactory", ((ICatalogCard2) cards.get(0)).getFactoryName());

		// Fetching both objects analyses the file only once (runs + 1); after that the cards are
		// loaded and counted as found plugins.
		assertEquals("alpha object", cards.get(0).getObject(Object.class));
		assertEquals("beta object", cards.get(1).getObject(Object.class));
		assertEquals(runs + 1, LineFactory.runs);
		assertTrue(k.getCardInfo(cards.get(1)).isLoaded());
		assertEquals(2, fi.getPluginsFound());
	}

	@Test
	void changedFileTimeOrSourceFileSizeMakesTheCacheStale() throws Exception {
		Path file = write("x.src", "x");
		Path dep = write("dep.txt", "d");
		String cache = tmp.resolve("cache").toString();
		int runs = DepFactory.runs;
		// The first search analyses the file and the second reuses the cache, so there is one run
		// in total.
		search(new DepFactory(), cache);
		search(new DepFactory(), cache);
		assertEquals(runs + 1, DepFactory.runs);
		// Moving the file time back ten seconds makes the cache stale. The next search analyses
		// again, and the one after it reuses the new cache (runs + 2).
		file.toFile().setLastModified(file.toFile().lastModified() - 10000);
		search(new DepFactory(), cache);
		Conan cached = search(new DepFactory(), cache);
		assertEquals(runs + 2, DepFactory.runs);
		// The cached card's source file comes back as a File for dep.txt.
		assertEquals(List.of(dep.toFile()), cached.getCatalog(null).get(0).getSourceFiles());
		// Appending to dep.txt changes only its size, and that alone forces another analysis (runs
		// + 3).
		Files.writeString(dep, "more", StandardOpenOption.APPEND);
		search(new DepFactory(), cache);
		assertEquals(runs + 3, DepFactory.runs);
		// Stale caches are replaced without any warning across all these searches.
		assertEquals(List.of(), texts(log, EMessageLevel.Warning));
	}

	@Test
	void unusableCacheFolderIsReportedAndAFolderWithoutSlashHoldsTheCache() throws Exception {
		Path file = write("one.card", "solo");
		// A plain file used as the cache directory: the search still catalogs the card but warns
		// once, naming the cache file it would have written.
		Path notADir = Files.createFile(tmp.resolve("plain"));
		Conan k = search(new LineFactory(), notADir.toString());
		assertEquals(1, k.getCatalog(null).size());
		String name = file.toString().substring(1).toLowerCase().replace('/', '_') + ".cache";
		assertEquals(List.of("The cache folder of " + notADir + "/LineFactory/" + name + " cannot be used"),
				texts(log, EMessageLevel.Warning));

		// The folder string has no trailing slash; the returned path shows that a separator is
		// inserted before the factory folder.
		String folder = Files.createDirectory(tmp.resolve("direct")).toString();
		FactoryInfo fi = k.getFactoryInfo("LineFactory");
		List<CardInfo> infos = List.of(k.getCardInfo(k.getCatalog(null).get(0)));
		assertEquals(folder + "/LineFactory/" + name, CacheUtils.writeCacheFile(folder, file.toString(), fi, infos, log));
		// The file just written reads back as one card.
		assertEquals(1, CacheUtils.analyseFileFromCache(folder, file.toString(), fi, log).size());
	}

	@Test
	void cardWrittenToCacheReadsBackAndABadCardIsDropped() {
		// A card with most fields set goes through cardsToCache and then cacheToCards, together
		// with a second card that must fail to load.
		CatalogCard c = CatalogCard.create();
		c.setName("uart");
		c.setDisplayName("UART");
		c.setVersion(Version.create("2.1"));
		c.setDescription("a serial port");
		c.setCategories(new String[] { "io", "serial" });
		c.setType(IElementClass.class);
		c.setSubtype(IModule.class);
		// LinkedHashMap keeps k2 before k1, and the value contains '=' so the test shows it
		// survives the cache text.
		Map<String, String> tags2 = new LinkedHashMap<String, String>();
		tags2.put("k2", "v=2");
		tags2.put("k1", "v1");
		c.setTags2(tags2);
		CatalogCard bad = CatalogCard.create();
		bad.setName("bad");
		// A document URL with a null second argument; the test expects reading it back to report a
		// NullPointerException.
		bad.addDocumentUrl("doc", null, "http://x");
		List<CardInfo> infos = new ArrayList<CardInfo>();
		for (CatalogCard k : List.of(c, bad)) {
			CardInfo ci = CardInfo.create();
			ci.setCard(k);
			infos.add(ci);
		}
		FactoryInfo fi = new FactoryInfo();
		fi.setFactory(new LineFactory());
		String cardFile = tmp.resolve("uart.card").toString();

		// Only the good card returns. Its card file and factory name come from the arguments, its
		// type and subtype are the same Class objects, and its info points at the given
		// FactoryInfo and is not loaded.
		List<CardInfo> back = CacheUtils.cacheToCards(fi, CacheUtils.cardsToCache(cardFile, fi, infos, log), log);
		assertEquals(1, back.size());
		CatalogCard r = (CatalogCard) back.get(0).getCard();
		assertEquals(List.of("uart", "UART", "2.1", "a serial port", "[io, serial]", "[k2, k1]", "v=2", cardFile, "LineFactory"),
				List.of(r.getName(), r.getDisplayName(), r.getVersion().toString(), r.getDescription(),
						r.getCategories().toString(), r.getTags2().toString(), r.getTag2("k2"), r.getCardFile(), r.getFactoryName()));
		assertSame(IElementClass.class, r.getType());
		assertSame(IModule.class, r.getSubtype());
		assertSame(fi, back.get(0).getFactoryInfo());
		assertEquals(cardFile, back.get(0).getCardFile());
		assertFalse(back.get(0).isLoaded());
		// Exactly one error is logged, for the dropped card.
		List<String> errors = texts(log, EMessageLevel.Error);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).startsWith("Could not load bad: java.lang.NullPointerException"), errors.get(0));
	}
}
