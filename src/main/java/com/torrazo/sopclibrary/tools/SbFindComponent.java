/*
 * Looks up a component's catalog card in a project directory's librarian and prints the file
 * behind that card. main passes argv to the inherited runTheTool, and act reads both switches,
 * builds a librarian with a fresh logger, searches it by component name and prints the card file
 * when the card supports it.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.MessageLogger;

/**
     SbFindComponent tool finds components stored in a librarian
 */
public class SbFindComponent extends CmdLineToolBase {
    public enum Switches {
        E_PROJECT_DIRECTORY,
        E_COMPONENT_NAME,
    }


    public static void main(String... argv) {
        final SbFindComponent tool = new SbFindComponent();
        tool.runTheTool(argv);
    }

    @Override
    public int act() {
        // A nonzero status from the base class ends the run here, before any switch is read or
        // librarian built.
        int result = super.act();
        if (result != 0) return result;

        String projectDirectory = getSwitch(Switches.E_PROJECT_DIRECTORY);
        String componentName = getSwitch(Switches.E_COMPONENT_NAME);

        IMessageLogger logger = MessageLogger.create();
        Conan librarian = ConanUtils.createLibrarian81(logger,"9.0", projectDirectory);
        ICatalogCard card = librarian.findCatalogCard(IElementClass.class, IModule.class, componentName, null, logger);
        // Only an ICatalogCard2 exposes getCardFile, so a null card or a card of another type
        // prints nothing.
        if (card instanceof ICatalogCard2) {
            ICatalogCard2 card2 = (ICatalogCard2) card;
            String cardFile = card2.getCardFile();
            print(cardFile);
        }

        // This is still the base class status of zero, whether or not a card was found.
        return result;
    }

}
