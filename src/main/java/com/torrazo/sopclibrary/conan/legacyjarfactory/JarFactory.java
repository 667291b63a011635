/*
 * Reads a jar's manifest and turns the classes it flags into catalog cards. Each per-entry
 * manifest section whose "ICatalogCard" or "ICatalogCardProvider" attribute equals "true" names a
 * class; when at least one does, the jar gets a single class loader, and each flagged class is
 * instantiated through it. A card is wrapped directly, while a provider first receives the
 * librarian from setLibrarian and then hands its cards to a CatalogCardProviderAdder. A failure in
 * one entry is logged as warnings and scanning goes on; any other failure yields one warning. In
 * every case with no cards the result is null, never an empty collection.
 */
package com.torrazo.sopclibrary.conan.legacyjarfactory;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.librarianinterfaces.ICatalogCardProvider;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.util.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@SuppressWarnings("deprecation")
public final class JarFactory implements ICatalogCardFactory
{
    /**
     * Manifest values are compared with String.equals, so only the exact lower-case text "true"
     * counts; "TRUE" or " true" does not flag an entry.
     */
    private static final String TRUE = "true";

    /**
     * getSimpleName makes the attribute keys the bare interface names, without the package.
     */
    private static final String I_CATALOG_CARD = ICatalogCard.class.getSimpleName();
    private static final String I_CATALOG_CARD_PROVIDER =
        ICatalogCardProvider.class.getSimpleName();

    /**
     * Stays null until setLibrarian is called, and providers are given whatever value is here at
     * analysis time.
     */
    protected ILibrarian m_librarian = null;
    protected HashMap<String, String> m_environment = null;

    @Override
    public void setLibrarian(ILibrarian librarian) {
        m_librarian = librarian;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger) {
        // A file that does not exist returns null without any message to the logger.
        if (file.exists()) {
            try (JarFile jarFile = new JarFile(file)) {

                Manifest mf = jarFile.getManifest();
                if (mf == null) {
                    // A jar without a manifest is treated as holding no cards, again with no
                    // message.
                    return null;
                }

                // getEntries returns only the named per-entry sections; attributes in the
                // manifest's main section are never examined.
                Map<String, Attributes> map = mf.getEntries();

                // This first pass only decides whether the jar is worth loading, so jars with no
                // flagged entry never get a class loader.
                boolean entityJar = false;
                for (Map.Entry<String, Attributes> entry : map.entrySet()) {
                    if (entry.getKey() != null) {
                        Attributes attrs = entry.getValue();
                        if (TRUE.equals(attrs.getValue(I_CATALOG_CARD))
                         || TRUE.equals(attrs.getValue(I_CATALOG_CARD_PROVIDER))) {
                            entityJar = true;
                        }
                    }
                }

                Collection<ICatalogCard> cards = new ArrayList<ICatalogCard>();

                if (entityJar) {
                    // One loader is shared by every entry of this jar, and its missing-file and
                    // source-file lists are read once up front.
                    ClassLoader classLoader = EntityClassLoader.create(file);
                    Collection<File> missingFiles = EntityClassLoader.getMissingFiles(classLoader);
                    Collection<File> extraSourceFiles = EntityClassLoader.getLoaderFiles(classLoader);

                    for (Map.Entry<String, Attributes> entry : map.entrySet()) {
                        if (entry.getKey() != null) {

                            String szCatalogCard = entry.getKey();
                            // The section name, trimmed, is used as the fully qualified class
                            // name; a blank name is skipped.
                            if (szCatalogCard == null || szCatalogCard.trim().length() == 0) {
                                continue;
                            }
                            String szCatalogClass = szCatalogCard.trim();

                            Attributes attrs = entry.getValue();
                            // If an entry flags both attributes, this branch wins and the provider
                            // attribute is ignored.
                            if (TRUE.equals(attrs.getValue(I_CATALOG_CARD))) {
                                try {
                                    ICatalogCard card =
                                        (ICatalogCard) classLoader.loadClass(szCatalogClass).newInstance();
                                    if (card != null) {
                                        cards.add(JarCatalogCard.create(card, extraSourceFiles));
                                    }
                                } catch (Throwable t) {
                                    reportException(
                                        t, file, missingFiles, "Creating " + I_CATALOG_CARD + " " + szCatalogClass, logger
                                    );
                                    // Clearing the list means only the first failure in this jar
                                    // lists the missing files; later failures log just the error
                                    // and operation.
                                    missingFiles = null; // Only list the missing files once.
                                }
                            } else if (TRUE.equals(attrs.getValue(I_CATALOG_CARD_PROVIDER))) {
                                try {
                                    ICatalogCardProvider cardProvider =
                                        (ICatalogCardProvider) classLoader.loadClass(szCatalogClass).newInstance();
                                    if (cardProvider != null) {
                                        try {
                                            cardProvider.setLibrarian(m_librarian);
                                            CatalogCardProviderAdder adder = new CatalogCardProviderAdder();
                                            // Cards are read from the adder only after initialise
                                            // returns, so a provider that throws partway
                                            // contributes none of the cards it had added.
                                            cardProvider.initialise(adder);
                                            Collection<ICatalogCard> collection = adder.getCollection();
                                            for (ICatalogCard card : collection) {
                                                cards.add(JarCatalogCard.create(card, extraSourceFiles));
                                            }
                                        } catch (Throwable t) {
                                            // This inner catch reports "Initialising" so a
                                            // maintainer can tell a provider that was built but
                                            // failed apart from one that could not be built.
                                            reportException(
                                                t, file, missingFiles, "Initialising " + I_CATALOG_CARD_PROVIDER + " " +szCatalogClass, logger
                                            );
                                            missingFiles = null; // Only list the missing files once.
                                        }
                                    }
                                } catch (Throwable t) {
                                    reportException(
                                        t, file, missingFiles, "Creating " + I_CATALOG_CARD_PROVIDER + " " + szCatalogClass, logger
                                    );
                                    missingFiles = null; // Only list the missing files once.
                                }
                            }
                        }
                    }
                }

                // Returning null rather than an empty list means callers see the same value for a
                // non-jar, an unflagged jar and a jar whose every entry failed.
                if (cards.size() <= 0) {
                    return null;
                } else {
                    return cards;
                }
            } catch (Throwable t) {
                // Reached for errors opening or reading the jar or building the loader; unlike
                // reportException, this single message carries the file as its object.
                Message message = Message.create(EMessageID.Other);
                message.setLevel(EMessageLevel.Warning);
                message.setProblemDescription(
                    "internal error: in reading the jar file and its dependencies" + ' ' + file.getAbsolutePath() + ' ' +
                    t.toString()
                );
                message.setObject(file);
                message.setObjectName(file.getAbsolutePath());

                if (logger != null) {
                    logger.receiveMessage(message);
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Emits several separate warning messages per failure: context, the exception text, the
     * operation and, when a list is given, one line per missing file. With a null logger it does
     * nothing.
     */
    private void reportException(
        Throwable t, File jarFile, Collection<File> missingFiles, String operation, IMessageLogger logger
    ) {
        if (logger == null) {
            return;
        }

        logWarning(logger, "While analyzing jar file: " + jarFile.getPath());
        logWarning(logger, "  Internal error: " + t.getMessage());
        logWarning(logger, "  " + operation);

        if (missingFiles != null) {
            logWarning(logger, "  This may be because the following files were not found:");
            for (File file : missingFiles) {
                logWarning(logger, "    " + file.getPath());
            }
        }
    }

    private void logWarning(IMessageLogger logger, String text) {
        Message message = Message.create(EMessageID.Other);
        message.setLevel(EMessageLevel.Warning);
        message.setProblemDescription(text);
        logger.receiveMessage(message);
    }

    /**
     * Collects the catalog cards that a <em>Catalog Card Provider</em> adds.
     */
    protected class CatalogCardProviderAdder implements ICatalogCardProvider.Adder
    {
        ICatalogCardProvider m_provider = null;
        Collection<ICatalogCard> m_collection = new ArrayList<ICatalogCard>();

        /**
         * Cards are kept in the order added, duplicates included.
         */
        public void add(ICatalogCard card, String cookie) {
            m_collection.add(card);
        }

        protected Collection<ICatalogCard> getCollection() {
            return m_collection;
        }
    }
}
