/*
 * Registers a fixed set of bean element classes with the library: the clock, Avalon, Avalon
 * tristate, Atlantic, wire, interrupt and custom-instruction connections with their connection
 * points, plus the missing connection and module. Each connection-point class is also instantiated
 * once to read its type and whether it is a start or end point. The classes are grouped by type
 * and version into BeanConnectionKit objects held in connectionKits. Once every class is
 * registered, one catalog card per kit is added, so kit publication depends on all point classes
 * having been accumulated first.
 */
package com.torrazo.sopclibrary.library;

import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopcmodel.atlantic.AtlanticConnection;
import com.torrazo.sopcmodel.atlantic.AtlanticSinkConnectionPoint;
import com.torrazo.sopcmodel.atlantic.AtlanticSourceConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonConnection;
import com.torrazo.sopcmodel.avalon.AvalonMasterConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonSlaveConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonTristateConnection;
import com.torrazo.sopcmodel.avalon.AvalonTristateMasterConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonTristateSlaveConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanConnectionKit;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElement;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.clock.ClockConnection;
import com.torrazo.sopcmodel.clock.ClockEndConnectionPoint;
import com.torrazo.sopcmodel.clock.ClockSource;
import com.torrazo.sopcmodel.clock.ClockStartConnectionPoint;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionConnection;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionMasterConnectionPoint;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionSlaveConnectionPoint;
import com.torrazo.sopcmodel.internal.util.Map2;
import com.torrazo.sopcmodel.interrupt.InterruptConnection;
import com.torrazo.sopcmodel.interrupt.InterruptEndConnectionPoint;
import com.torrazo.sopcmodel.interrupt.InterruptStartConnectionPoint;
import com.torrazo.sopcmodel.missing.MissingConnection;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.wire.ConduitEndConnectionPoint;
import com.torrazo.sopcmodel.wire.ConduitStartConnectionPoint;
import com.torrazo.sopcmodel.wire.WireConnection;

import java.util.List;

public class SopcModelLibraryInitializer implements ILibraryInitializer
{
    /**
     * Keyed by connection type then version; created lazily and never cleared, so a second
     * addToLibrary call on the same instance reuses the kits from the first and adds their cards
     * again.
     */
    private Map2<String, IVersion, BeanConnectionKit> connectionKits;

    @Override
    @SuppressWarnings("rawtypes")
    public void addToLibrary(Conan library, IMessageLogger logger)
    {
        addBeanElementClass(library, ClockSource.class);
        addBeanElementClass(library, ClockConnection.class);
        addBeanConnectionPoint(library, ClockStartConnectionPoint.class);
        addBeanConnectionPoint(library, ClockEndConnectionPoint.class);
        addBeanElementClass(library, AvalonConnection.class);
        addBeanConnectionPoint(library, AvalonMasterConnectionPoint.class);
        addBeanConnectionPoint(library, AvalonSlaveConnectionPoint.class);
        addBeanElementClass(library, AvalonTristateConnection.class);
        addBeanConnectionPoint(library, AvalonTristateMasterConnectionPoint.class);
        addBeanConnectionPoint(library, AvalonTristateSlaveConnectionPoint.class);
        addBeanElementClass(library, AtlanticConnection.class);
        addBeanConnectionPoint(library, AtlanticSourceConnectionPoint.class);
        addBeanConnectionPoint(library, AtlanticSinkConnectionPoint.class);
        addBeanElementClass(library, WireConnection.class);
        addBeanConnectionPoint(library, ConduitStartConnectionPoint.class);
        addBeanConnectionPoint(library, ConduitEndConnectionPoint.class);
        addBeanElementClass(library, InterruptConnection.class);
        addBeanConnectionPoint(library, InterruptStartConnectionPoint.class);
        addBeanConnectionPoint(library, InterruptEndConnectionPoint.class);
        addBeanElementClass(library, CustomInstructionConnection.class);
        addBeanConnectionPoint(library, CustomInstructionMasterConnectionPoint.class);
        addBeanConnectionPoint(library, CustomInstructionSlaveConnectionPoint.class);

        // These two have no connection points, so they are registered as elements but contribute
        // to no kit.
        addBeanElementClass(library, MissingConnection.class);
        addBeanElementClass(library, MissingModule.class);

        // Must run after all the point registrations above, since connectionKits is created only
        // by accumulateConnectionKit and would still be null had no point been added.
        addConnectionKits(library);
    }

    /**
     * Puts a point class into the kit for its (type, version) pair on its start or end side. For
     * example, a start point and an end point that both report type "x" and the same version end
     * up as the start and end classes of one shared kit.
     */
    private void accumulateConnectionKit(BeanElementClass<? extends BeanConnectionPoint> connectionClass)
    {
        if (connectionKits == null) {
            connectionKits = new Map2<String, IVersion, BeanConnectionKit>();
        }

        final IVersion version = connectionClass.getVersion();
        // The throwaway instance exists only to read isStart and getType, so each point class must
        // be instantiable here.
        final IConnectionPoint examplePoint = connectionClass.newInstance();
        final boolean start = examplePoint.isStart();
        final String connectionType = examplePoint.getType();

        // The same type at two different versions gives two separate kits, and later two separate
        // cards.
        BeanConnectionKit kit = connectionKits.get(connectionType, version);
        if (kit == null) {
            kit = BeanConnectionKit.create();
            connectionKits.put(connectionType, version, kit);
        }

        // A later class for the same pair and side replaces the earlier one in the kit.
        if (start) {
            kit.setStartClass(connectionClass);
        } else {
            kit.setEndClass(connectionClass);
        }
    }

    private void addConnectionKits(Conan library)
    {
        final List<Map2.Entry2<String, IVersion, BeanConnectionKit>> kitEntries =
            connectionKits.entries();

        for (Map2.Entry2<String, IVersion, BeanConnectionKit> entry : kitEntries) {
            String connectionType = entry.getKey1();
            IVersion version = entry.getKey2();
            IConnectionKit kit = entry.getValue();

            // Each card is named by the connection type, typed as IConnectionKit with no subtype,
            // and versioned from the map key, so the pair (name, version) stays distinct per card.
            CatalogCard card = CatalogCard.create();
            card.setName(connectionType);
            card.setType(IConnectionKit.class);
            card.setSubtype(null);
            card.setVersion(version);
            card.setItem(kit);
            library.addItem(card);
        }
    }

    private void addBeanConnectionPoint(Conan library,
                                        Class<? extends BeanConnectionPoint> clazz)
    {
        // The element class created for registration is the same object passed into the kit, so
        // the library item and the kit's start or end class are one instance.
        final BeanElementClass<? extends BeanConnectionPoint> pointElementClass =
            addBeanElementClass(library, clazz);

        accumulateConnectionKit(pointElementClass);
    }

    /**
     * Returns the registered class so addBeanConnectionPoint can reuse it instead of building a
     * second one; the raw return type is what the rawtypes suppression above covers.
     */
    private BeanElementClass addBeanElementClass(Conan library,
                                                       Class<? extends BeanElement> beanClass)
    {
        final BeanElementClass<?> beanElementClass = BeanElementClass.create(beanClass);
        library.addItem(beanElementClass);

        return beanElementClass;
    }
}
