/*
 * Tests Catalog directly: cards are added, merged from outer libraries, sorted, filtered, pruned,
 * looked up as items and printed. A recording listener turns each event into a string in events,
 * so whole sequences of events can be compared. Helpers build cards from a name, version, type and
 * subtype, and render them as short signatures.
 */
package com.torrazo.sopclibrary.conan;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogListener;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.Version;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests of Catalog on its own: outer libraries, sort order, pruneDuplicates, getItem, toString.
 */
class CatalogTest {

	/**
	 * Each entry is the change and the card name, or "updated" for catalogUpdated.
	 */
	private final List<String> events = new ArrayList<String>();

	private ICatalogListener listener() {
		return new ICatalogListener() {
			public void entityUpdated(ICatalogCard who, CatalogChange what) {
				events.add(what + " " + (who == null ? null : who.getName()));
			}

			public void catalogUpdated() {
				events.add("updated");
			}
		};
	}

	private static CatalogCard card(String name, String version, Class<?> type, Class<?> subtype) {
		CatalogCard c = CatalogCard.create();
		c.setName(name);
		c.setVersion(Version.create(version));
		c.setType(type);
		c.setSubtype(subtype);
		return c;
	}

	/**
	 * A signature is the name, the version and, when present, the subtype's simple name, e.g. a
	 * 1.9 IModule.
	 */
	private static List<String> sigs(List<ICatalogCard> cards) {
		List<String> result = new ArrayList<String>();
		for (ICatalogCard c : cards)
			result.add(c.getName() + " " + c.getVersion() + (c.getSubtype() == null ? "" : " " + c.getSubtype().getSimpleName()));
		return result;
	}

	@Test
	void outerLibraryCardsAndEventsReachInnerCallers() {
		Catalog inner = Catalog.create();
		Catalog outer = Catalog.create();
		inner.addCatalogListener(listener());
		inner.addCatalogCard(card("own", "1", String.class, null));
		// Linking the outer library fires one catalogUpdated on the inner catalog. Later outer
		// events reach the inner listener, even the removal of a card the outer never held.
		inner.addOuterLibrary(outer);
		CatalogCard far = card("far", "1", String.class, null);
		outer.addCatalogCard(far);
		outer.removeCatalogCard(card("gone", "1", String.class, null));
		assertEquals(List.of("ADDED own", "updated", "ADDED far", "REMOVED gone"), events);
		// Outer cards join the inner view in sorted order and match a supertype filter and a name
		// regex. getCatalogCardCount still counts only the inner catalog's own card, and version
		// 1.0 finds the card made with 1.
		assertEquals(List.of("far 1", "own 1"), sigs(inner.getCatalogCards()));
		assertEquals(List.of("far 1"), sigs(inner.getCatalogCards(CharSequence.class, null, "f.*", null, null)));
		assertEquals(List.of(), sigs(inner.getCatalogCards(Integer.class, null, null, null, null)));
		assertSame(far, inner.getCatalogCard(null, null, "far", Version.create("1.0")));
		assertEquals(1, inner.getCatalogCardCount());

		// Unlinking fires another update; cards the outer catalog gains afterwards are neither
		// heard nor listed.
		inner.removeOuterLibrary(outer);
		outer.addCatalogCard(card("late", "1", String.class, null));
		assertEquals(List.of("ADDED own", "updated", "ADDED far", "REMOVED gone", "updated"), events);
		assertEquals(List.of("own 1"), sigs(inner.getCatalogCards()));
	}

	@Test
	void sortsByNameVersionSubtypeAndPrunesDuplicates() {
		Catalog c = Catalog.create();
		for (CatalogCard k : List.of(card("b", "1.0", String.class, null), card(null, "1", String.class, null),
				card("a", "1.10", String.class, null), card("a", "1.9", String.class, IModule.class),
				card("a", "1.9", String.class, null), card("a", null, String.class, null)))
			c.addCatalogCard(k);
		// Expected order: by name, with a null name last; then by version, with null first and 1.9
		// before 1.10; then a card without a subtype before one with IModule.
		assertEquals(List.of("a null", "a 1.9", "a 1.9 IModule", "a 1.10", "b 1.0", "null 1"), sigs(c.getCatalogCards()));

		Catalog d = Catalog.create();
		d.addCatalogListener(listener());
		CatalogCard d1 = card("d", "2", String.class, null);
		CatalogCard d2 = card("d", "2.0", String.class, null);
		CatalogCard e3 = card("e", "1", String.class, null);
		for (CatalogCard k : List.of(d1, card("d", "2", Integer.class, IModule.class), d2, card("e", "1", String.class, null),
				card("e", "1", String.class, null), e3))
			d.addCatalogCard(k);
		events.clear();
		// d 2 and d 2.0 count as duplicates, but the Integer/IModule card does not. The last card
		// added in each group stays, so d1 goes and e3 is kept, and the removed card has no info
		// left.
		assertEquals(3, d.pruneDuplicates());
		assertEquals(List.of("REMOVED d", "REMOVED e", "REMOVED e"), events);
		assertEquals(List.of("d 2.0", "d 2 IModule", "e 1"), sigs(d.getCatalogCards()));
		assertSame(e3, d.getCatalogCards().get(2));
		assertNull(d.getCatalogCardInfo(d1));
	}

	@Test
	void getItemReturnsTheFirstMatchingObjectAndToStringListsCards() {
		Catalog c = Catalog.create();
		c.addItem("new", "helper", Version.create("2.0"));
		c.addItem("old", "helper", Version.create("1.0"));
		// With no version the lower of the two items is returned. The test expects version 0 to
		// give old and version 2 to give new. Names must match in full, so help finds nothing.
		assertEquals("old", c.getItem(CharSequence.class, null, "helper", null));
		assertEquals("old", c.getItem(String.class, null, "helper", Version.create("0")));
		assertEquals("new", c.getItem(String.class, String.class, "helper", Version.create("2")));
		assertNull(c.getItem(String.class, null, "help", null));
		assertNull(c.getItem(Integer.class, null, "helper", null));
		CatalogCard named = card("named", "1", String.class, null);
		// The getter returns the simple name of the requested class, which shows that getItem
		// passes its type argument through.
		named.setObjectGetter(new CatalogCard.IObjectGetter() {
			@SuppressWarnings("unchecked")
			public <T> T getObject(Class<T> kind, IMessageLogger logger) { return (T) kind.getSimpleName(); }
		});
		c.addCatalogCard(named);
		assertEquals("CharSequence", c.getItem(CharSequence.class, null, "named", null));
		c.removeCatalogCard(named);
		// After the named card is removed, clearFileCards leaves the two cards made by addItem.
		c.clearFileCards();
		assertEquals(2, c.getCatalogCardCount());
		// A null name is rejected with an InstantiationError.
		InstantiationError e = assertThrows(InstantiationError.class, () -> c.addItem("x", null, null));
		assertEquals("A catalog card needs a name", e.getMessage());
		// Items print as plugin sections, with type and subtype String, ordered by version.
		String plugin = "  plugin helper {\n    type = java.lang.String\n    subtype = java.lang.String\n"
				+ "    version = %s\n    name = helper\n  }\n";
		assertEquals("com.torrazo.sopclibrary.conan.Catalog {\n  pluginCount = 2\n" + String.format(plugin, "1.0")
				+ String.format(plugin, "2.0") + "}\n", c.toString());
	}
}
