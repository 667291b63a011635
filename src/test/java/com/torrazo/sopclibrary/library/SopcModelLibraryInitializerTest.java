/*
 * Checks that the built-in parts library from ConanUtils.createSopcPartsLibrary catalogs exactly
 * the expected element classes and connection kits. It walks every catalog card and sorts it by
 * type into element-class names or kit names, checking along the way that each card's object has
 * the matching interface. It then compares the total count and both name sets, and finally looks
 * one card up by type, subtype and name.
 */
package com.torrazo.sopclibrary.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopclibrary.conan.ConanUtils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Tests of the built-in parts library that ConanUtils.createSopcPartsLibrary fills through
 * SopcModelLibraryInitializer.
 */
class SopcModelLibraryInitializerTest {

	@Test
	void partsLibraryHoldsElementClassesAndOneKitPerConnectionType() {
		Conan library = ConanUtils.createSopcPartsLibrary();
		// Names go into sets, so a repeated name would collapse; the card count below catches that
		// case.
		Set<String> elements = new TreeSet<>(), kits = new TreeSet<>();
		// The null argument is expected to yield the whole catalog, since the counts below cover
		// every card.
		List<ICatalogCard> cards = library.getCatalog(null);
		for (ICatalogCard card : cards) {
			// An element-class card must itself implement IElementClass, so the card and its
			// object are the same thing.
			if (card.getType() == IElementClass.class) {
				assertTrue(card instanceof IElementClass, card.getName());
				elements.add(card.getName());
			} else {
				// Any card that is not an element class must be a connection kit with no subtype,
				// and its object must be a kit.
				assertSame(IConnectionKit.class, card.getType(), card.getName());
				assertNull(card.getSubtype());
				assertTrue(card.getObject(Object.class) instanceof IConnectionKit, card.getName());
				kits.add(card.getName());
			}
		}
		// There are 24 element names plus 7 kit names, giving 31; a duplicate card would push the
		// count past 31 while the sets stay the same.
		assertEquals(31, cards.size());
		assertEquals(Set.of("ClockSource", "ClockConnection", "ClockStartConnectionPoint", "ClockEndConnectionPoint",
				"AvalonConnection", "AvalonMasterConnectionPoint", "AvalonSlaveConnectionPoint", "AvalonTristateConnection",
				"AvalonTristateMasterConnectionPoint", "AvalonTristateSlaveConnectionPoint", "AtlanticConnection",
				"AtlanticSourceConnectionPoint", "AtlanticSinkConnectionPoint", "WireConnection",
				"ConduitStartConnectionPoint", "ConduitEndConnectionPoint", "InterruptConnection",
				"InterruptStartConnectionPoint", "InterruptEndConnectionPoint", "CustomInstructionConnection",
				"CustomInstructionMasterConnectionPoint", "CustomInstructionSlaveConnectionPoint", "MissingConnection",
				"MissingModule"), elements);
		assertEquals(Set.of("clock", "avalon", "avalon_tristate", "atlantic", "conduit", "interrupt",
				"custom_instruction"), kits);

		// Confirms that the element card carries IModule as its subtype, so a lookup by that
		// subtype finds it.
		ICatalogCard clock = library.findCatalogCard(IElementClass.class, IModule.class, "ClockSource", null, null);
		assertEquals("ClockSource", clock.getName());
		assertSame(IModule.class, clock.getSubtype());
	}
}
