package com.torrazo.sopclibrary.testsupport;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardProvider;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.ICatalogCardFactory2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Card, provider and factory classes that the tests put into jars and folders.
 */
public final class Cards {

	private Cards() {
	}

	/** A component card: type IElementClass, subtype IModule, named "uart", version 1.0. */
	public static class UartCard implements ICatalogCard {
		public String getName() { return "uart"; }
		public String getDisplayName() { return "UART"; }
		public IVersion getVersion() { return Version.create("1.0"); }
		public Class<?> getType() { return IElementClass.class; }
		public Class<?> getSubtype() { return IModule.class; }
		public String getDescription() { return "a serial port"; }
		public String getTag(ECatalogCardTag key) { return null; }
		public Collection<String> getCategories() { return Collections.singletonList("io"); }
		public Collection<File> getSourceFiles() { return new ArrayList<File>(); }
		@SuppressWarnings("unchecked")
		public <T> T getObject(Class<T> kind) { return (T) "uart object"; }
	}

	/** A provider that adds one plugin card named "helper" of type String. */
	public static class HelperProvider implements ICatalogCardProvider {
		public static ILibrarian librarianSeen;

		public void setLibrarian(ILibrarian librarian) { librarianSeen = librarian; }

		public void initialise(Adder adder) {
			CatalogCard card = CatalogCard.create();
			card.setName("helper");
			card.setType(String.class);
			card.setItem("helper object");
			adder.add(card, null);
		}
	}

	/**
	 * A factory for ".card" files: one component card per non-blank line, named by the line. A
	 * line "boom" makes it throw. It counts its runs, so tests can tell whether it ran.
	 */
	public static class LineFactory implements ICatalogCardFactory2 {
		public static int runs;

		public void setLibrarian(ILibrarian librarian) { }

		public String[] getFileExtensions() { return new String[] { ".card" }; }

		public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger) {
			runs++;
			List<ICatalogCard> cards = new ArrayList<ICatalogCard>();
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					line = line.trim();
					if (line.equals("boom"))
						throw new IllegalStateException("boom in " + file.getName());
					if (line.isEmpty())
						continue;
					CatalogCard card = CatalogCard.create();
					card.setName(line);
					card.setType(IElementClass.class);
					card.setSubtype(IModule.class);
					card.setItem(line + " object");
					cards.add(card);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return cards;
		}
	}
}
