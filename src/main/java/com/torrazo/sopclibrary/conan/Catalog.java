/*
 * Keeps a searchable collection of catalog cards, each optionally paired with a CardInfo that
 * records the file, factory, analysis time, load flag and path it came from. Cards enter through
 * addCatalogCard, which rejects duplicates and warns about types that resolve to a different class
 * from here, then stores the CardInfo and appends the card, firing an ADDED event. Queries build a
 * criteria card and filter this catalog's cards plus, recursively, those of every attached outer
 * catalog, then sort the merged list by name, version and subtype name. Listeners registered here
 * also receive events from outer catalogs through one shared relay listener.
 */
package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.librarianinterfaces.ICatalogListener;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Catalog
{
    /**
     * Cards in insertion order; queries and counts read this list, while cardInfos holds optional
     * metadata for the same cards, keyed by the card's equals and hashCode.
     */
    private List<ICatalogCard> cards = new Vector<ICatalogCard> ();
    private Map<ICatalogCard, CardInfo> cardInfos = new HashMap<ICatalogCard, CardInfo> ();
    /**
     * Catalogs whose cards are merged into every query result here; each one has
     * outerListenerRelay registered on it while attached.
     */
    private List<Catalog> outerLibraries = new Vector<Catalog> ();
    /**
     * One relay instance is shared across all outer catalogs, so the same object can be
     * unregistered again in removeOuterLibrary.
     */
    private outercatalogListener outerListenerRelay = new outercatalogListener ();
    /**
     * Notified in registration order on every add, remove or outer change; ArrayList accepts the
     * same listener twice.
     */
    private List<ICatalogListener> listeners = new ArrayList<ICatalogListener> ();

    //===============================
    // Catalog
    //===============================
    private Catalog ()
    {
    }

    //========================================================
    // @create
    //========================================================
    public static Catalog create ()
    {
        Catalog result;
        // The constructor is private, so outside code obtains catalogs only through this factory.
        result = new Catalog ();
        return result;
    }

    //===============================
    // addItem
    //===============================
    private void addItem (ICatalogCard aNewCard)
    {
        // The card is appended before firing, so a listener that queries the catalog during
        // entityUpdated already sees it.
        cards.add (aNewCard);
        fireCatalogListeners (aNewCard, ICatalogListener.CatalogChange.ADDED);
    }

    //========================================================
    // @addItem
    //========================================================
    private CatalogCard addItem (Object newItem, Class<?> type, Class<?> subtype, String itemName, IVersion itemVersion)
    {
        // A null name is rejected with an Error rather than an exception, so catch (Exception)
        // blocks will not intercept it.
        if (itemName == null)
        {
            throw new InstantiationError (ConanMessages.UNNAMED_CARD.toString ());
        }
        CatalogCard aCard;
        // Display name starts equal to the name and the description empty; the card goes into the
        // list but gets no CardInfo, so getCatalogCardInfo returns null for it.
        aCard = CatalogCard.create ();
        aCard.setName (itemName);
        aCard.setDisplayName (itemName);
        aCard.setVersion (itemVersion);
        aCard.setDescription ("");
        aCard.setType (type);
        aCard.setSubtype (type);
        aCard.setItem (newItem);
        addItem (aCard);
        return aCard;
    }

    //========================================================
    // @addItem
    //========================================================
    @Deprecated
    protected CatalogCard addItem (Object newItem, String itemName, IVersion itemVersion)
    {
        // Uses the item's runtime class as the card type, so newItem must not be null; no subtype
        // is passed.
        return addItem (newItem, newItem.getClass (), null, itemName, itemVersion);
    }

    //========================================================
    // @getCatalogCardInfo
    //========================================================
    public CardInfo getCatalogCardInfo (ICatalogCard card)
    {
        // Returns null for cards added without a CardInfo, such as those from addItem, and for
        // cards held only by outer catalogs.
        return cardInfos.get (card);
    }

    //===============================
    // @getCatalogCards
    //===============================
    public List<ICatalogCard> getCatalogCards ()
    {
        List<ICatalogCard> result;
        // All-null criteria match every card, so this returns every card here and in the outer
        // catalogs, sorted.
        result = getCatalogCards (null, null, null, null, null);
        return result;
    }

    protected Collection<CardInfo> getSekritCardInfos ()
    {
        Collection<CardInfo> result;
        // A live view of the map values, not a copy: later adds and removes show through it.
        result = cardInfos.values ();
        return result;
    }

    //===============================
    // @getCatalogCards
    //===============================
    public List<ICatalogCard> getCatalogCards (Class<?> itemType, Class<?> itemSubtype, String itemName, IVersion itemVersion,
        Map<ECatalogCardTag, String> itemTags)
    {
        if (itemVersion != null && itemVersion.equals("0"))
        {
            itemVersion = null;
        }

        // The criteria card carries the filters; match1Card reads name, subtype, type and version
        // from it, and a null in any of these leaves that field unfiltered.
        CatalogCard criteria = CatalogCard.create ();
        criteria.setName (itemName);
        criteria.setType (itemType);
        criteria.setSubtype (itemSubtype);
        criteria.setVersion (itemVersion);
        criteria.setTags (itemTags);

        List<ICatalogCard> result;
        result = getCatalogCards (criteria);
        return result;
    }
    
    //===============================
    // @getCatalogCards
    //===============================
    public List<ICatalogCard> getCatalogCards (ICatalogCard criteria)
    {
        // A null criteria becomes an empty card, which matches everything.
        if (criteria == null)
        {
            criteria = CatalogCard.create ();
        }
        
        // A fresh list is built on each call, so callers may modify it without affecting the
        // catalog.
        Vector<ICatalogCard> result = new Vector<ICatalogCard> ();
        for (ICatalogCard icc : this.cards)
        {
            boolean meetsCriteria;
            meetsCriteria = match1Card (icc, criteria);
            if (meetsCriteria)
            {
                result.add (icc);
            }
        }
        
        // Each outer catalog applies the same criteria, including to its own outer catalogs, so a
        // chain A to B to C returns matches from all three.
        for (Catalog outerLibrary : outerLibraries)
        {
            List<ICatalogCard> outerResult = outerLibrary.getCatalogCards (criteria);
            result.addAll (outerResult);
        }

        CatalogCardSorter sorter;
        sorter = new CatalogCardSorter ();
        // Sorting after the merge interleaves local and outer cards, so the first element is not
        // necessarily one held here.
        Collections.sort (result, sorter);
        return result;
    }

    //===============================
    // @match1Card
    //===============================
    private static boolean match1Card (ICatalogCard candidate, ICatalogCard criteria)
    {
        // Name criteria are regular expressions matched against the whole name: "foo.*" matches
        // "fooBar", but "foo" does not.
        String itemName = criteria.getName ();
        if (itemName != null)
        {
            String iccName = candidate.getName ();
            if (iccName.matches (itemName) == false)
            {
                return false;
            }
        }

        // Type checks accept subclasses: criteria Number matches a card of subtype Integer, but
        // criteria Integer does not match Number; a card with a null subtype fails whenever this
        // criterion is set.
        Class<?> itemSubtype = criteria.getSubtype ();
        if (itemSubtype != null)
        {
            Class<?> iccSubtype = candidate.getSubtype ();
            if (iccSubtype == null || itemSubtype.isAssignableFrom (iccSubtype) == false)
            {
                return false;
            }
        }

        Class<?> itemType = criteria.getType ();
        if (itemType != null)
        {
            // Same rule as for the subtype: the card's type must be the criteria type or a
            // subclass of it, and a null type fails.
            Class<?> iccType = candidate.getType ();
            if (iccType == null || itemType.isAssignableFrom (iccType) == false)
            {
                return false;
            }
        }

        // Versions must compare equal under Version.compare; there is no range or newest-match
        // selection here.
        IVersion itemVersion = criteria.getVersion ();
        if (itemVersion != null)
        {
            IVersion iccVersion = candidate.getVersion ();
            if (Version.compare (itemVersion, iccVersion) != 0)
            {
                return false;
            }
        }

        return true;
    }

    //===============================
    // @getCatalogCard
    //===============================
    public ICatalogCard getCatalogCard (Class<?> type, Class<?> subtype, String name, IVersion version)
    {
        ICatalogCard result;

        // Takes the first card of the sorted result, so among several matches the one first by
        // name, then version order, then subtype name wins; null when nothing matches.
        List<ICatalogCard> cards = getCatalogCards (type, subtype, name, version, null);

        result = null;
        if (cards.size () > 0)
        {
            result = cards.get (0);
        }

        return result;
    }

    //===============================
    // @getItem
    //===============================
    @SuppressWarnings ("unchecked")
    public <T> T getItem (Class<T> itemType, Class<?> itemSubtype, String itemName, IVersion itemVersion)
    {
        T result;

        ICatalogCard p;
        p = getCatalogCard (itemType, itemSubtype, itemName, itemVersion);
        if (p != null)
        {
            // The card supplies the object for the requested type through getObject; the cast to T
            // is unchecked, so a mismatch only fails where the caller uses the result.
            Object resultO = p.getObject (itemType);
            result = (T)resultO;
        }
        else
        {
            result = null;
        }
        return result;
    }

    //===============================
    // @toAltNode
    //===============================
    public AltNode toAltNode ()
    {
        // Root node named after the runtime class; the builder appends to it in place, so this
        // same node is returned once all sections are added.
        AltNode a = new AltNode (this.getClass ().getName ());
        AltNode.Builder b = new AltNode.Builder (a);

        List<ICatalogCard> plugins;
        // Includes cards from outer catalogs, since it goes through the full query.
        plugins = getCatalogCards ();

        b.addAssignment ("pluginCount", plugins.size ());
        for (ICatalogCard aPlugin : plugins)
        {
            // Each field stays null when the card or that value is null, and the null is written
            // as-is into the section.
            String aPluginName = null;
            String typeString = null;
            String subtypeString = null;
            String versionString = null;

            if (aPlugin != null)
            {
                aPluginName = aPlugin.getName ();

                Class<?> type = aPlugin.getType ();
                if (type != null)
                {
                    typeString = type.getName ();
                }

                IVersion version = aPlugin.getVersion ();
                if (version != null)
                {
                    versionString = version.toString ();
                }

                Class<?> subtype = aPlugin.getSubtype ();
                if (subtype != null)
                {
                    subtypeString = subtype.getName ();
                }
            }
            b.beginSection ("plugin", aPluginName);
            b.addAssignment ("type", typeString);
            b.addAssignment ("subtype", subtypeString);
            b.addAssignment ("version", versionString);
            b.addAssignment ("name", aPluginName);
            b.endSection ();
        }

        return a;
    }

    //==========================================
    // @toString
    //==========================================
    public String toString ()
    {
        AltNode a = toAltNode ();
        String result = a.toString ();
        return result;
    }

    //===============================
    // @getVersion
    //===============================
    static IVersion getVersion (ICatalogCard card)
    {
        // Any Throwable from the card's getVersion, including Errors, is swallowed and turned into
        // null, so one faulty card cannot abort a sort.
        IVersion result = null;
        try
        {
            result = card.getVersion ();
        }
        catch (Throwable t)
        {
            result = null;
        }
        return result;
    }

    //===============================
    // @CatalogCardSorter
    //===============================
    protected static class CatalogCardSorter
        implements Comparator<ICatalogCard>
    {
        //===============================
        // @compare
        //===============================
        @Override
        public int compare (ICatalogCard p1, ICatalogCard p2)
        {
            // Order is name, then version, then subtype class name; a card with a null name sorts
            // after any named card, e.g. compare(card with null name, card named "a") returns 1.
            int result = 0;

            String p1Name = p1.getName ();
            String p2Name = p2.getName ();
            if (p1Name == null && p2Name == null)
            {
                result = 0;
            }
            else if (p1Name == null)
            {
                result = 1;
            }
            else if (p2Name == null)
            {
                result = -1;
            }
            else
            {
                result = p1Name.compareTo (p2Name);
            }
            if (result != 0)
            {
                return result;
            }

            // Versions come through the guarded getVersion, so a card whose getVersion throws is
            // compared as having a null version.
            IVersion p1Version = getVersion (p1);
            IVersion p2Version = getVersion (p2);
            result = Version.compare (p1Version, p2Version);
            if (result != 0)
            {
                return result;
            }

            // Null subtypes become the empty string, which sorts before any class name.
            String p1ClassName = classToName (p1.getSubtype ());
            String p2ClassName = classToName (p2.getSubtype ());

            result = p1ClassName.compareTo (p2ClassName);
            if (result != 0)
            {
                return result;
            }
            return result;
        }

    }

    //=====================================
    // @classToName
    //=====================================
    protected static String classToName (Class<?> k)
    {
        // Empty string rather than null, so callers can call compareTo without a null check.
        String result = "";
        if (k != null)
        {
            result = k.getName ();
        }
        return result;
    }
    
    //=====================================
    // @addOuterLibrary
    //=====================================
    public void addOuterLibrary (Catalog outerLibrary)
    {
        // Registers the relay on the outer catalog so its card events reach this catalog's
        // listeners, then fires catalogUpdated because query results have changed.
        outerLibraries.add (outerLibrary);
        outerLibrary.addCatalogListener (outerListenerRelay);
        fireCatalogListeners ();
    }

    //=====================================
    // @removeOuterLibrary
    //=====================================
    public void removeOuterLibrary (Catalog outerLibrary)
    {
        // Unregisters the same shared relay before detaching; catalogUpdated fires even if the
        // catalog was not attached.
        outerLibrary.removeCatalogListener (outerListenerRelay);
        outerLibraries.remove (outerLibrary);
        fireCatalogListeners ();
    }
    
    //===============================
    // @addCatalogListener
    //===============================
    public void addCatalogListener (ICatalogListener catalogListener)
    {
        listeners.add (catalogListener);
    }

    //===============================
    // @removeCatalogListener
    //===============================
    public void removeCatalogListener (ICatalogListener catalogListener)
    {
        // List.remove drops only the first occurrence, so a listener added twice stays registered
        // once.
        listeners.remove (catalogListener);
    }

    //===============================
    // @fireCatalogListeners
    //===============================
    public void fireCatalogListeners (ICatalogCard who, ICatalogListener.CatalogChange what)
    {
        // Listeners run synchronously on the caller's thread; one that throws stops the remaining
        // listeners from being notified.
        for (ICatalogListener catalogListener : listeners)
        {
            catalogListener.entityUpdated (who, what);
        }
    }

    //===============================
    // @fireCatalogListeners
    //===============================
    public void fireCatalogListeners ()
    {
        // Signals a change to the catalog as a whole, with no specific card, as when an outer
        // catalog is attached or detached.
        for (ICatalogListener catalogListener : listeners)
        {
            catalogListener.catalogUpdated ();
        }
    }

    //===============================
    // @outercatalogListener
    //===============================
    protected class outercatalogListener
        implements ICatalogListener
    {
        //===============================
        // @entityUpdated
        //===============================
        @Override
        public void entityUpdated (ICatalogCard who, CatalogChange what)
        {
            // Forwards an outer catalog's card event unchanged, so this catalog's listeners see
            // the outer card itself; this chains through several levels of outer catalogs.
            fireCatalogListeners (who, what);
        }

        //===============================
        // @catalogUpdated
        //===============================
        @Override
        public void catalogUpdated ()
        {
            fireCatalogListeners ();
        }

    }

    //===============================
    // @addCatalogCard
    //===============================
    public void addCatalogCard (ICatalogCard card)
    {
        // Adds with no file, factory or logger and zero analysis time; a duplicate is still
        // skipped with a warning.
        addCatalogCard (card, null, null, null, 0.0);
    }

    //===============================
    // @CardInfo
    //===============================
    public static class CardInfo
    {
        private ICatalogCard card;
        /**
         * Holds the same card as card when it also implements ICatalogCard2, otherwise stays null.
         */
        private ICatalogCard2 card2;
        private String cardFile;
        private Analyzer.FactoryInfo factory;
        /**
         * Stored as given by the caller; no unit is fixed here.
         */
        private double analysisTime;
        private boolean loaded;
        private Conan.PathInfo pathInfo;

        /**
         * Outside code uses create; addCatalogCard below calls this constructor directly.
         */
        @Deprecated
        protected CardInfo ()
        {
        }

        //====================================================
        // @create
        //====================================================
        public static CardInfo create ()
        {
            CardInfo result = new CardInfo ();
            return result;
        }

        //========================================================
        // @getCard
        //========================================================
        public ICatalogCard getCard ()
        {
            return card;
        }

        //========================================================
        // @setCard
        //========================================================
        public void setCard (ICatalogCard card)
        {
            // When the card also implements ICatalogCard2, its own card file is copied in; a later
            // setCardFile call overrides it.
            this.card = card;
            if (this.card instanceof ICatalogCard2)
            {
                this.card2 = (ICatalogCard2)this.card;
                setCardFile (card2.getCardFile ());
            }
        }

        //========================================================
        // @getCardFile
        //========================================================
        public String getCardFile ()
        {
            String result = cardFile;
            return result;
        }

        //========================================================
        // @setCardFile
        //========================================================
        public void setCardFile (String cardFile)
        {
            this.cardFile = cardFile;
        }

        //========================================================
        // @getFactoryInfo
        //========================================================
        public Analyzer.FactoryInfo getFactoryInfo ()
        {
            return factory;
        }

        //========================================================
        // @setFactory
        //========================================================
        public void setFactory (Analyzer.FactoryInfo factory)
        {
            this.factory = factory;
        }

        //========================================================
        // @getAnalysisTime
        //========================================================
        public double getAnalysisTime ()
        {
            return analysisTime;
        }

        //========================================================
        // @setAnalysisTime
        //========================================================
        public void setAnalysisTime (double analysisTime)
        {
            this.analysisTime = analysisTime;
        }

        //========================================================
        // @toString
        //========================================================
        public String toString ()
        {
            // Builds a multi-line report: file, factory class simple name if set, loaded flag,
            // analysis time, then the card's own text after a blank line.
            String cr = "\n";
            String result = "";
            result += "file: " + cardFile + cr;
            if (factory != null)
            {
                result += "factory: " + factory.getFactory ().getClass ().getSimpleName () + cr;
            }

            result += "loaded: " + loaded + "\n";

            result += "analysisTime: " + analysisTime + cr;
            if (card != null)
            {
                result += "\n\ncard:\n" + card.toString ();
            }
            return result;
        }

        //========================================================
        // @isLoaded
        //========================================================
        public boolean isLoaded ()
        {
            boolean result = loaded;
            return result;
        }

        //========================================================
        // @setLoaded
        //========================================================
        public void setLoaded (boolean loaded)
        {
            this.loaded = loaded;
        }

        //========================================================
        // @getPathInfo
        //========================================================
        public Conan.PathInfo getPathInfo ()
        {
            return pathInfo;
        }

        //========================================================
        // @setPathInfo
        //========================================================
        public void setPathInfo (Conan.PathInfo pathInfo)
        {
            this.pathInfo = pathInfo;
        }

        //========================================================
        // @getFactoryName
        //========================================================
        public String getFactoryName ()
        {
            // Returns null rather than throwing when either the factory info or its factory is
            // missing; otherwise the factory's simple class name.
            Analyzer.FactoryInfo fi = getFactoryInfo ();
            if (fi == null)
            {
                return null;
            }
            ICatalogCardFactory fa = fi.getFactory ();
            if (fa == null)
            {
                return null;
            }
            String name = fa.getClass ().getSimpleName ();
            return name;
        }
    }

    //=======================================
    /// Checks whether looking the class up by name from here yields the
    /// same class object; false if a different loader gives a different class.
    //=======================================
    private static boolean classIsDuallyVisible (Class<?> k)
    {
        // A null class counts as visible, so callers may pass an unset type.
        if (k == null)
        {
            return true;
        }
        Class<?> kPrime = null;

        try
        {
            String kName = k.getName ();
            // Class.forName with one argument resolves through the loader that defined Catalog, so
            // a class from another loader may resolve to a different Class object or not at all.
            kPrime = Class.forName (kName);
        }
        catch (Throwable t)
        {
        }
        // Only a lookup that succeeds and yields a different Class object reports false; a failed
        // lookup leaves kPrime null and counts as visible.
        if (k != null && kPrime != null && k != kPrime)
        {
            return false;
        }
        return true;
    }

    //=======================================
    /// Conditionally add a card to the catalog.  If the card is a duplicate, then
    /// don't really add it.
    /// <br>
    /// @param card is a catalog card.
    /// @param file is the name of the file from whence the card came or null if it wasn't from a file.
    /// @return the new CardInfo object or null if a duplicate and not added.
    //=======================================
    protected CardInfo addCatalogCard (ICatalogCard card, String file, Analyzer.FactoryInfo factoryInfo, IMessageLogger logger,
        double analysisTime)
    {
        // The duplicate test uses the card's equals through List.contains and checks only this
        // catalog's own cards, not those of outer catalogs.
        if (cards.contains (card))
        {
            MessageUtils.warningF (logger, null, EMessageID.Other, ConanMessages.DUPLICATE_CARD);
            return null;
        }
        Class<?> type;
        Class<?> subtype;
        type = card.getType ();
        subtype = card.getSubtype ();

        // Type and subtype visibility only produce warnings; the card is still added.
        if (type != null && classIsDuallyVisible (type) == false)
        {
            MessageUtils.warningF (logger, null, EMessageID.Other, ConanMessages.INVISIBLE_TYPE, card.getName (),
                type.getSimpleName ());
        }

        if (subtype != null && classIsDuallyVisible (subtype) == false)
        {
            MessageUtils.warningF (logger, null, EMessageID.Other, ConanMessages.INVISIBLE_SUBTYPE, card.getName (),
                subtype.getSimpleName ());
        }

        CardInfo cardInfo = new CardInfo ();
        // setCardFile runs after setCard, so the file argument replaces any file the card itself
        // reported, even when that argument is null.
        cardInfo.setCard (card);
        cardInfo.setCardFile (file);
        cardInfo.setFactory (factoryInfo);
        cardInfo.setAnalysisTime (analysisTime);
        // Stores the info and appends the card, which fires ADDED to listeners.
        addCatalogCard (cardInfo);
        return cardInfo;
    }

    //========================================================
    // @addCatalogCard
    //========================================================
    public void addCatalogCard (CardInfo cardInfo)
    {
        ICatalogCard card = cardInfo.getCard ();
        // The map entry goes in before addItem fires, so listeners can already look up the
        // CardInfo for the new card.
        cardInfos.put (card, cardInfo);
        addItem (card);
    }

    //========================================================
    // @removeCatalogCard
    //========================================================
    public void removeCatalogCard (ICatalogCard card)
    {
        // Removes from both the map and the list, then fires REMOVED even when the card was not
        // present.
        cardInfos.remove (card);
        cards.remove (card);
        fireCatalogListeners (card, ICatalogListener.CatalogChange.REMOVED);
    }

    //========================================================
    // @clear
    //========================================================
    public void clear ()
    {
        // Empties only the card list; entries in cardInfos and attached outer catalogs stay, and
        // no event is fired.
        cards.clear ();
    }

    //========================================================
    // @clearFileCards
    //========================================================
    protected void clearFileCards ()
    {
        // Collects first and removes afterwards, because removing from cards while iterating over
        // it would make the iterator fail.
        List<ICatalogCard> cardsToRemove = new ArrayList<ICatalogCard> ();
        for (ICatalogCard card : cards)
        {
            CardInfo ci = getCatalogCardInfo (card);
            // Cards without a CardInfo, or whose file is null, are kept; only cards recorded as
            // coming from a file are removed, and their CardInfo entries stay in the map.
            String f = (ci != null) ? ci.getCardFile () : null;
            if (f != null)
            {
                cardsToRemove.add (card);
            }
        }
        cards.removeAll (cardsToRemove);
    }

    //========================================================
    // @getCatalogCardCount
    //========================================================
    public int getCatalogCardCount ()
    {
        return cards.size ();
    }

    //========================================================
    // @pruneDuplicates
    //========================================================
    public int pruneDuplicates ()
    {
        int duplicateCount = 0;
        List<ICatalogCard> duplicates = new ArrayList<ICatalogCard> ();
        // Works on the sorted full result, where cards sharing name, version and subtype name end
        // up next to each other, so comparing each card with its predecessor finds runs of
        // repeats.
        List<ICatalogCard> cards = getCatalogCards ();
        ICatalogCard lastCard = null;
        for (ICatalogCard card : cards)
        {
            // Type and subtype are compared by identity, so same-named classes from different
            // loaders are not duplicates; for a run of three equal cards the first two are marked
            // and the last is kept, giving a count of 2.
            if (lastCard != null &&
                AltString.equals (card.getName (), lastCard.getName ()) &&
                Version.equals (card.getVersion (), lastCard.getVersion ()) &&
                card.getType () == lastCard.getType () &&
                card.getSubtype () == lastCard.getSubtype ())
            {
                duplicates.add (lastCard);
                duplicateCount++;
            }
            lastCard = card;
        }
        // Removal goes through removeCatalogCard, so each dropped card fires REMOVED to listeners.
        for (ICatalogCard card : duplicates)
        {
            removeCatalogCard (card);
        }
        return duplicateCount;
    }
}
