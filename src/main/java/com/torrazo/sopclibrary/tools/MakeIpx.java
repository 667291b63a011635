/*
 * Builds ipx XML node trees from catalog cards. makeIpxAltNode catalogs a search path with a Conan
 * librarian and adds one node per card. catalogCardToIpxNode builds each node and keys it
 * "component" or "plugin". writeIpxFile puts the card nodes under a "library" root and writes the
 * XML only when every card passes its checks. guessFactoryName maps source-file extensions to
 * factory names.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopclibrary.conan.Analyzer;
import com.torrazo.sopclibrary.conan.CacheUtils;
import com.torrazo.sopclibrary.conan.Catalog;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakeIpx
{
	/**
	 * Root element name for a written ipx file.
	 */
	private static final String IPX_FILE_MAIN_ELEMENT = "library";
	
	// package private
	static int makeIpxAltNode(AltNode putThemHere, String searchPath,
			String outputDir, IMessageLogger logger, boolean thorough)
	{
		// This overload builds its own librarian: thorough controls whether adjacent directories
		// are descended, and the standard factory path is added before the overload below is
		// called.
		Conan librarian = Conan.create();
		librarian.setDescendAdjacentDirectories(thorough);
		ConanUtils.addStandardFactoryPath(librarian, null);
		AltNode.Builder b = new AltNode.Builder(putThemHere);
		// A comment node holding the search path comes before the card nodes.
		b.addComment(" " + searchPath);
		int result = makeIpxAltNode(putThemHere, librarian, searchPath, outputDir, logger);
		return result;
	}
	
	/*
	 *  Catalogs everything under searchPath and adds a node per card to putThemHere;
	 *  returns the number of cards added
	 */
	public static int makeIpxAltNode(AltNode putThemHere, Conan librarian, String searchPath, String outputDir, IMessageLogger logger)
	{
		int result = 0;
		
		searchPath = AltFile.ensureDirectorySlash(searchPath);
		if (searchPath.endsWith("/")) {
			searchPath += "**/*";
		}
		
		// report the factories in use
		List<String> factoriesL = new ArrayList<String>();
		// Logs the simple class names of the factories, joined with ", ".
		for (Analyzer.FactoryInfo fi : librarian.getFactoryInfos()) {
			factoriesL.add(fi.getFactory().getClass().getSimpleName());
		}
		String factories = AltString.join(factoriesL, ", ");
		MessageUtils.infoF(logger, null, null, MakeIpxMessages.FACTORIES, factories);
		
		librarian.addPluginPath(searchPath, "command line switch");
		// Wildcard ipx lookup and the cache directory are both switched off before cataloging
		// begins.
		librarian.setFindWildcardIpx(false);
		librarian.setCacheDirectory(null);
		librarian.startCataloging(logger);
		List<ICatalogCard> cards = librarian.getCatalog(null);

		// Every card in this list becomes a child node, so the returned count equals this size.
		int count = cards.size();

		MessageUtils.infoF(logger, null, null, MakeIpxMessages.FOUND, count);

		AltNode.Builder b = new AltNode.Builder(putThemHere);
		for (ICatalogCard card : cards) {
			// The librarian's record for each card gives its card file and factory name; outputDir
			// is passed on as the base for relative paths.
			Catalog.CardInfo ci = librarian.getCardInfo(card);
			String ciCardFile = ci.getCardFile();
			String factoryName = ci.getFactoryName();
			AltNode cardNode = catalogCardToIpxNode(logger, card, ciCardFile, factoryName, outputDir);
			b.addChild(cardNode);
			result += 1;
		}
		
		return result;
	}
	
	/**
	 * An IElementClass card is first turned into a catalog card that carries the factory name and
	 * card file. CacheUtils then builds the base node relative to relativeTo, and the factory
	 * value is added. Null cardFile, factoryName and relativeTo are passed in by SbCatalog.
	 */
	public static AltNode catalogCardToIpxNode(IMessageLogger logger, ICatalogCard card, String cardFile, String factoryName, String relativeTo)
	{
		if (card instanceof IElementClass) {
			card = ElementUtils.createCatalogCard((IElementClass)card, factoryName, cardFile);
		}
		
		AltNode cardNode = CacheUtils.catalogCardToCacheNode(logger, card, cardFile, relativeTo);
		
		cardNode.setValue("factory", factoryName);
		
		// a card is a component if its type is IElementClass and its subtype is IModule
		Class<?> type = card.getType();
		Class<?> subtype = card.getSubtype();

		// Compares Class objects by identity, so only exactly IElementClass with exactly IModule
		// counts as a component.
		boolean isComponent = type == IElementClass.class && subtype == IModule.class;
		
		if (isComponent) {
			cardNode.setKey("component");
			cardNode.removeChild("type"); // key alone indicates subtype
			cardNode.removeChild("subtype"); // key alone indicates subtype
		} else {
			cardNode.setKey("plugin");
		}
		return cardNode;
	}
	
	 /**
	  * Logs every error here under EMessageID.Other.
	  */
	 private static void err(IMessageLogger logger, String msg)
	 {
		 MessageUtils.errorF(logger, null, EMessageID.Other, msg);
	 }
	
	/*
	 *  Writes the given cards to an ipx file; the file is only written if every card is valid
	 */
	static public boolean writeIpxFile(File outputFile, List<ICatalogCard> cards, IMessageLogger logger)
	{
		// Returns false without writing when either argument is null.
		if (outputFile == null ||
			cards == null)
		{
			err(logger, "outputFile and cards must be spec'd");
			return false;
		}
		
		// The absolute output path is also the base that card nodes are made relative to.
		String fileS = AltFile.getAbsolutePath(outputFile);
		
		AltNode libraryNode = new AltNode(IPX_FILE_MAIN_ELEMENT);
		AltNode.Builder b = new AltNode.Builder(libraryNode);
		b.addComment(" date: " + AltString.dateTime());

		boolean result = true;
		
		for (ICatalogCard card : cards)
		{
			if (card == null)
			{
				err(logger, "null card in list");
				result = false;
				// Null cards and cards that are not ICatalogCard2 are left out entirely.
				continue;
			}
			
			String name = card.getName();
			if (!(card instanceof ICatalogCard2))
			{
				err(logger, "card " + name + " was not ICatalogCard2");
				result = false;
				continue;
			}
			ICatalogCard2 card2 = (ICatalogCard2)card;
			
			String factoryName = card2.getFactoryName();
			if (factoryName == null)
			{
				err(logger, "card " + name + " has null factoryName");
				// A card with a null factory name or card file is still converted, but a false
				// result stops the file from being written.
				result = false;
			}
			
			String cardFile = card2.getCardFile();
			if (cardFile == null)
			{
				err(logger, "card " + name + " has null cardFile");
				result = false;
			}
			
			AltNode cardNode = catalogCardToIpxNode(logger, card, cardFile, factoryName, fileS);
			
			b.addChild(cardNode);
		}
		
		if (result) {
			// only write file if no errors
			String fileContents = AltNodeXML.toXmlString(libraryNode);
			// The result becomes whether the write succeeded.
			result = AltFile.writeFile(fileS, fileContents);
		}
		
		return result;
	}
	
	/*
	 * Try to guess factory name for card based on source file extensions (converted to lower case)
	 * If different files disagree, return null
	 */
	static String guessFactoryName(ICatalogCard card)
	{
		// Takes the first non-null guess, skips files whose guess is null, and returns null on the
		// first disagreement or when there are no source files. For example, readme.txt then x.cpp
		// gives "CuspFactory", a.mdl then B.MDL gives "DSPBuilderFactory", and a.mdl then b.cpp
		// gives null.
		String factoryName = null;
		Collection<File> sourceFiles = card.getSourceFiles();
		if (sourceFiles == null) return factoryName;
		for (File file : sourceFiles)
		{
			String fn = guessFactoryName(file);
			if (factoryName == null)
			{
				factoryName = fn;
				continue;
			}
			
			if (fn == null) continue;
			
			if (!fn.equals(factoryName))
			{
				factoryName = null;
				break;
			}
		}
		
		return factoryName;
	}
	
	/**
	 * Keys are lower-case extensions without the dot.
	 */
	private static final Map<String, String> extToFactoryName = new HashMap<String, String>();
	static {
		extToFactoryName.put("mdl", "DSPBuilderFactory");
		extToFactoryName.put("entityimport", "ImportFactory");
		extToFactoryName.put("cpp", "CuspFactory");
	}
	
	private static String guessFactoryName(File file)
	{
		String path = file.getPath();
		int dotIndex = path.lastIndexOf('.');
		// No dot, or only a leading one as in ".cpp", gives null. The dot is searched for in the
		// whole path, so "dir.v2/file" yields "v2/file", which matches no key.
		if (dotIndex <= 0) {
			return null;
		}
		
		String ext = path.substring(dotIndex+1).toLowerCase();
		return extToFactoryName.get(ext);
	}
}
