/*
 * Command-line tool that lists catalog cards. It builds a librarian from the project directory and
 * the raw argv, filters by an optional type class name and a name glob, and converts each card
 * with MakeIpx.catalogCardToIpxNode. It then removes detail children and prints either XML or
 * aligned text. The base class finds the nested Switches and Msgs enums and reads their text from
 * the bundle named after this class.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.List;

public class SbCatalog extends CmdLineToolBase
{
	public enum Switches
	{
		E_PROJECT_DIRECTORY, 
		E_TYPE_FILTER, 
		E_NAME_FILTER,
		E_SHOW_LIBRARIAN_MESSAGES,
		E_XML;
	}

	public enum Msgs
	{
		UNKNOWN_TYPE
	}
	
	/**
	 * Repeats until getChild finds nothing, so every child under that path is removed, not just
	 * the first.
	 */
	private static void removeChildren(AltNode node, String path)
	{
		if (node == null) return;
		while (node.getChild(path) != null) {
			node.removeChild(path);
		}
	}
	
	public int act() 
	{
		super.act();

		boolean showLibrarianMessages = getSwitchBoolean(Switches.E_SHOW_LIBRARIAN_MESSAGES);

		String projectDirectory = getSwitch(Switches.E_PROJECT_DIRECTORY);

		// only pass the librarian a logger if its messages should be shown
		IMessageLogger logger = showLibrarianMessages ? MessageLogger.create(getLogger(), false) : null;
		
		String [] argv = getArgv();
		Conan librarian = ConanUtils.createLibrarian81(logger, "9.0", projectDirectory, argv);
	    
		// generate xml
		AltNode catalog = new AltNode("catalog");
		CatalogCard criteria = CatalogCard.create();
		String typeName = getSwitch(Switches.E_TYPE_FILTER);
		if (typeName != null) {
			try {
				// The type filter is a fully qualified class name; if it cannot be loaded,
				// UNKNOWN_TYPE is logged and 1 is returned before anything is printed.
				criteria.setType(Class.forName(typeName));
			} catch (ClassNotFoundException e) {
				logError(Msgs.UNKNOWN_TYPE, typeName);
				return 1;
			}
		}
		String globPattern = getSwitch(Switches.E_NAME_FILTER);
		// Each '*' becomes ".*", so "uart*" turns into "uart.*"; other regex characters pass
		// through unchanged, so '.' matches any character.
		String regexPattern = globPattern.replaceAll("\\*", ".*");
		criteria.setName(regexPattern);
		List<ICatalogCard> cards = librarian.getCatalogCards(criteria);
		for (ICatalogCard card : cards) 
		{				
			// Null logger, card file, factory name and base path are passed in.
			AltNode cardNode = MakeIpx.catalogCardToIpxNode(null, card, null, null, null);
			
			// drop details that clutter the list
			removeChildren(cardNode, "sourceFile");
			removeChildren(cardNode, "tags");
			removeChildren(cardNode, "categories");
			removeChildren(cardNode, "description");
			removeChildren(cardNode, "factory");
			removeChildren(cardNode, "documentUrl");
			removeChildren(cardNode, "tag2");
			
			catalog.addChild(cardNode);
		}
		
		boolean doXml = getSwitchBoolean(Switches.E_XML);
		
		String s;
		if (doXml) {
			// write catalog cards in XML format
			s = AltNodeXML.toXmlString(catalog);
		} else {
			s = "";
			String cr = "\n";
			for (AltNode node : catalog.getChildren()) {
				String kind = node.getKey();
				
				// Only nodes keyed "component" or "plugin" are printed.
				if (! ("component".equals(kind) || "plugin".equals(kind))) continue;

				s += kind + cr;

				// widest attribute name
				int widest = 0;
				for (AltNode child : node.getChildren()) {
					int vw = child.getKey().length();
					widest = Math.max(widest, vw);
				}
				
				for (AltNode child : node.getChildren()) {
					String vk = child.getKey();
					String vv = child.getValue();
					// Keys are right-aligned to the widest key: with "name" and "version", "name"
					// gets 3 leading spaces, giving "   name : value".
					s += AltString.repeat(widest - vk.length(), " ") + vk + " : " + vv + cr;
				}
			}
		}

		// println adds one more newline after the built text.
		println(s);

		return 0;
	}
	

	/**
	 * The exit code from runTheTool is not used here.
	 */
	public static void main(String ... argv)
	{
		SbCatalog t = new SbCatalog();
		t.runTheTool(argv);
	}
}
