/*
 * Builds a Swing "Port List" menu from a list of device ports and keeps it in step with the port
 * the active session is showing. Consecutive ports of one station become one submenu, and ports
 * with blade data get a submenu of slot items. Every item built is indexed by dongle id in
 * itemsByDid, which the lookup, selection and switching methods share, while selectedItem records
 * the item currently marked active. User clicks, offset stepping and remote port-switch or slot
 * reports all go through activatePortItem, which either switches within the current connection or
 * shuts the link down and reconnects with a state packet from buildStatePacket. buildMenu must run
 * before any lookup, because itemsByDid and allItems are filled only there.
 */
package aten.client;

import aten.AppState;
import aten.ByteUtil;
import aten.ConnectionHandler;
import aten.DevicePort;
import aten.VideoWallController;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.PortBinding;
import aten.CC2000Agent.bytes.ByteKey;
import aten.Macro.MacroData;
import aten.Macro.MacroModFrame;
import aten.Macro.MacroRecord;
import aten.OSDToolBar.OSDToolBar;
import aten.OSDToolBar.OnScreenKeyboard;
import aten.core.AppSettings;
import aten.core.KeyMacroEntry;
import aten.core.ModeUpdater;
import aten.utils.ButtonLabel;
import aten.utils.CCModeStore;
import aten.utils.ImageLoader;
import aten.utils.TimedMessagePanel;
import aten.utils.Data.DataConversion;
import aten.utils.Data.DisplaySettings;
import aten.utils.Data.SettingsManager;

import com.jalvoro.javaclient.MacroManager;
import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

public class PortMenu implements ActionListener {

    /**
     * Icons loaded once per instance: station submenus, plain port items, blade submenus, the
     * blade holding the active selection (bladeInIcon) and slot items.
     */
    ImageIcon stationIcon = ImageLoader.loadImageIcon("stationon.gif");
    ImageIcon portIcon = ImageLoader.loadImageIcon("porton.gif");
    ImageIcon bladeIcon = ImageLoader.loadImageIcon("blade.gif");
    ImageIcon bladeInIcon = ImageLoader.loadImageIcon("bladein.gif");
    ImageIcon slotIcon = ImageLoader.loadImageIcon("slot.gif");
    /**
     * Maps a ByteKey of a port's dongleId to the PortItem or DeviceMenu built for it; slot items
     * are never entered, so slot lookups go through their blade's DeviceMenu.
     */
    HashMap itemsByDid = new HashMap();
    /**
     * One Vector of DevicePort per run of consecutive ports sharing a deviceId, filled by the
     * constructors and read by buildMenu.
     */
    Vector portGroups = new Vector();
    /**
     * Every PortItem and DeviceMenu built, slot items included, so enableAllItems can reset them
     * all.
     */
    Vector allItems = new Vector();
    /**
     * Item currently marked active, or null; updateForDid compares it by reference.
     */
    private Object selectedItem = null;
    /**
     * Label without the [S]/[P] prefix, kept so refreshLabel can reapply it under the current
     * quality flags.
     */
    private String lastLabel = "";
    /**
     * Set only by the one-argument constructor; activatePortItem and sendPortState build their
     * state packet through it, so it must be set before they run.
     */
    public static PortMenu instance = null;
    /**
     * Menus registered by the two-argument constructor; a later menu with the same index replaces
     * the earlier one.
     */
    private static Map instancesByIndex = new LinkedHashMap();
    /**
     * Returns the menu registered for index, or null when none was; the int is boxed to an Integer
     * key for the lookup.
     */
    public static PortMenu getByIndex(int index)
    {
    	PortMenu menu = null;
    	if(instancesByIndex.containsKey(index)){
    		menu = (PortMenu)instancesByIndex.get(index);
    	}
    	return menu;
    }

    /**
     * Groups the ports like the one-argument constructor but registers the menu under index
     * instead of setting instance. Example: ports p1, p2, p3 with station ids A, A, B give groups
     * [p1, p2] and [p3].
     */
    public PortMenu(Vector portList, int index) {
        this.itemsByDid.clear();
        this.allItems.clear();
        Vector list = null;
        DevicePort deviceMenu = null;
        for (int k = 0; k < portList.size(); k++) {
            DevicePort t = (DevicePort) portList.elementAt(k);
            // Ports are grouped only while consecutive entries share a deviceId, so the list must
            // arrive ordered by station. The same station appearing again after another one starts
            // a second group and a second submenu.
            if ((list != null) && (ByteKey.bytesEqual(deviceMenu.deviceId, t.deviceId)))
            {
                list.add(t);
            }
            else
            {
                list = new Vector();
                this.portGroups.add(list);
                list.add(t);
                deviceMenu = t;
            }
        }
        instancesByIndex.put(index, this);
    }

    /**
     * Same grouping as the indexed constructor, but publishes this menu as the static instance
     * that buildStatePacket is called through.
     */
    public PortMenu(Vector portList) {
        this.itemsByDid.clear();
        this.allItems.clear();
        Vector list = null;
        DevicePort deviceMenu = null;
        for (int k = 0; k < portList.size(); k++) {
            DevicePort t = (DevicePort) portList.elementAt(k);
            // deviceMenu holds the first port of the current group and only deviceId is compared,
            // so ports with differing names but the same id share one group.
            if ((list != null) && (ByteKey.bytesEqual(deviceMenu.deviceId, t.deviceId)))
            {
                list.add(t);
            }
            else
            {
                list = new Vector();
                this.portGroups.add(list);
                list.add(t);
                deviceMenu = t;
            }
        }
        instance = this;
    }

    /**
     * Creates one station submenu per group, titled with the group's first port's deviceName, and
     * fills it with a DeviceMenu of slots when a port has both bladeId and slotText, otherwise a
     * PortItem. allItems is cleared only in the constructors, so each further call appends another
     * set, and itemsByDid entries are overwritten by the newest items.
     */
    public JMenu buildMenu() {
        JMenu portListSubMenu = new JMenu("Port List");
        for (int i = 0; i < this.portGroups.size(); i++) {
            Vector g = (Vector) this.portGroups.elementAt(i);
            JMenu stationSubMenu = null;
            for (int k = 0; k < g.size(); k++) {
                DevicePort p = (DevicePort) g.elementAt(k);
                JMenuItem pmi;
                // The submenu is made at the group's first port, so its title and icon come from
                // that port.
                if (stationSubMenu == null) {
                    stationSubMenu = new JMenu(p.deviceName);
                    stationSubMenu.setIcon(this.stationIcon);
                    stationSubMenu.setHorizontalTextPosition(SwingConstants.RIGHT);
                    portListSubMenu.add(stationSubMenu);
                }
                // Both fields must be set; a port with only one of them is built as a plain
                // PortItem.
                if ((p.bladeId != null) && (p.slotText != null))
                {
                    pmi = createPortItem(p);
                    ((DeviceMenu) pmi).ports = g;
                    pmi.setIcon(this.bladeIcon);
                    // An item with the same dongleId as the current selection is built disabled,
                    // so a rebuilt menu keeps the active port unclickable; for a blade this
                    // disables its whole slot submenu.
                    if ((this.selectedItem != null) && (Arrays.equals(((DeviceMenu) pmi).device.dongleId, portOf(this.selectedItem).dongleId)))
                    {
                        pmi.setEnabled(false);
                    }
                }
                else
                {
                    pmi = new PortItem(p.portName, this.portIcon, p);
                    // Only PortItems get this class as listener, which is what lets
                    // actionPerformed cast its source to PortItem.
                    pmi.addActionListener(this);
                    ((PortItem) pmi).ports = g;
                    if ((this.selectedItem != null) && (Arrays.equals(((PortItem) pmi).port.dongleId, portOf(this.selectedItem).dongleId))) {
                        pmi.setEnabled(false);
                    }
                }
                stationSubMenu.add(pmi);
                this.allItems.add(pmi);
                // With duplicate dongle ids the later item replaces the earlier one in the map
                // while both stay in the menu and in allItems.
                this.itemsByDid.put(new ByteKey(p.dongleId), pmi);
            }
        }
        return portListSubMenu;
    }

    /**
     * Builds a blade submenu with one item per comma-separated entry of slotText, e.g. "1,2,3"
     * gives Slot 1, Slot 2 and Slot 3. Each slot item keeps the blade port (and so its dongleId),
     * takes bladeId as its deviceId and its slot string as slot; they are added to allItems but
     * not to itemsByDid.
     */
    private DeviceMenu createPortItem(DevicePort p) {
        DeviceMenu bladeMenu = new DeviceMenu(p.portName, p);

        String[] slots = p.slotText.split(",");
        Vector slotGroup = new Vector();
        for (int j = 0; j < slots.length; j++) {
            PortItem pmi = new PortItem("Slot " + slots[j], this.slotIcon, p);
            pmi.addActionListener(this);
            // All slot items share slotGroup, which by the end of the loop holds every slot string
            // rather than DevicePorts.
            pmi.ports = slotGroup;
            slotGroup.add(slots[j]);
            pmi.slot = slots[j];
            pmi.deviceId = p.bladeId;
            bladeMenu.add(pmi);
            this.allItems.add(pmi);
        }
        return bladeMenu;
    }

    /**
     * Re-enables every PortItem; DeviceMenus are not re-enabled here, only their icon is reset
     * from bladeInIcon to bladeIcon.
     */
    private void enableAllItems() {
        for (int j = 0; j < this.allItems.size(); j++) {
            Object tmpItem = this.allItems.elementAt(j);
            if ((tmpItem instanceof PortItem))
            {
                ((PortItem) tmpItem).setEnabled(true);
            }
            else if ((tmpItem instanceof DeviceMenu))
            {
                ((DeviceMenu) tmpItem).setIcon(this.bladeIcon);
            }
        }
    }

    /**
     * Marks item as the active one: resets all items, disables a chosen PortItem, highlights the
     * blade holding it and updates the port label. Returns false only for objects that are not
     * menu items; null is accepted, leaves everything reset and returns true without touching the
     * label.
     */
    private boolean applyItemSelection(Object item) {
        if (!isMenuItem(item)) {
            return false;
        }

        enableAllItems();
        DeviceMenu activeBlade = null;
        if ((item instanceof PortItem)) {
            PortItem temp = (PortItem) item;
            temp.setEnabled(false);
            DebugUtil.logMessage(String.format("disabled item name2:%s, isEnable : %b ", new Object[]{temp.getText(), Boolean.valueOf(temp.isEnabled())}));

            DebugUtil.logMessage(String.format(" menu is not  null disable this one port id %s.", new Object[]{temp.port.portId}));
            // A slot item shares its blade's dongleId, so the map lookup returns the blade
            // DeviceMenu to highlight; the label then reads like "Port3: slot 2".
            if (temp.slot != null)
            {
                Object tmpItem2 = this.itemsByDid.get(new ByteKey(temp.port.dongleId));
                if ((tmpItem2 instanceof DeviceMenu)) {
                    activeBlade = (DeviceMenu) tmpItem2;
                }
                setPortLabel(temp.port.portName + ": slot " + temp.slot);
            }
            else
            {
                setPortLabel(temp.port.portName);
            }
        }
        else if ((item instanceof DeviceMenu))
        {
            // A blade chosen without a slot (no slot label known in updateForDid) is only
            // highlighted; nothing is disabled.
            activeBlade = (DeviceMenu) item;
            setPortLabel(((DeviceMenu) item).device.portName);
        }

        if (activeBlade != null) {
            activeBlade.setIcon(this.bladeInIcon);
        }
        return true;
    }

    /**
     * Returns the blade DeviceMenu registered for did, or null when did is unknown or belongs to a
     * plain PortItem.
     */
    private DeviceMenu findGroupItem(byte[] did) {
        Object item = this.itemsByDid.get(new ByteKey(did));
        if (item == null)
        {
            return null;
        }
        if (!(item instanceof DeviceMenu))
        {
            return null;
        }
        return (DeviceMenu) item;
    }

    /**
     * Returns null when did is not a blade or no slot string matches.
     */
    private PortItem findSlotItem(byte[] did, String slot) {
        DeviceMenu bladeMenu = findGroupItem(did);
        PortItem s = findSlotInGroup(bladeMenu, slot);
        return s;
    }

    /**
     * Returns null for an unknown did; any slot item would give the same result because it carries
     * its blade's port.
     */
    public DevicePort getPortByDid(byte[] did) {
        return portOf(this.itemsByDid.get(new ByteKey(did)));
    }

    /**
     * PortItem yields port, DeviceMenu yields device, and anything else, null included, yields
     * null.
     */
    private DevicePort portOf(Object item) {
        if (item == null) {
            return null;
        }
        DevicePort port = null;
        if ((item instanceof PortItem))
        {
            port = ((PortItem) item).port;
        }
        else if ((item instanceof DeviceMenu))
        {
            port = ((DeviceMenu) item).device;
        }
        return port;
    }

    /**
     * Returns the station group stored on the item by buildMenu, or null for an unknown did.
     */
    private Vector getGroupByDid(byte[] did) {
        Object item = this.itemsByDid.get(new ByteKey(did));
        if (item == null)
        {
            return null;
        }
        Vector ports = null;
        if ((item instanceof PortItem))
        {
            ports = ((PortItem) item).ports;
        }
        else if ((item instanceof DeviceMenu))
        {
            ports = ((DeviceMenu) item).ports;
        }

        return ports;
    }

    /**
     * null counts as a menu item, so callers must cope with it; activatePortItem stops at its
     * portNew check and applyItemSelection treats it as "no selection".
     */
    private boolean isMenuItem(Object item) {
        return (item == null) || ((item instanceof PortItem)) || ((item instanceof DeviceMenu));
    }

    /**
     * Steps through the client manager's port list with wrap-around. Example: 5 ports, startIndex
     * 1, offsetIndex -3 gives -2 % 5 = -2, corrected to 3. An empty list makes the modulo throw
     * ArithmeticException.
     */
    public void selectPortByOffset(int startIndex, int offsetIndex) {
        int t = DeviceClientManager.getInstance().getPortList().size();

        int index = (startIndex + offsetIndex) % t;
        if (index < 0) {
            index += t;
        }
        // If that dongle was not built into this menu the lookup yields null and activatePortItem
        // ends without switching.
        DevicePort port = ((PortBinding) DeviceClientManager.getInstance().getPortList().elementAt(index)).getPort();
        ByteKey id = new ByteKey(port.dongleId);
        Object o = this.itemsByDid.get(id);
        activatePortItem(o, true);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        activatePortItem((PortItem) source, true);
    }

    /**
     * Switches the session to the item's port. Current session ids are read into didOrg/pidOrg; if
     * the new port is on the same station, the device type is not special and the module does not
     * force a new viewer, it switches inside the current connection. Otherwise the current link is
     * shut down and a new connection is made with a body carrying the panel state and display
     * settings. With inter false the internal branch makes no connection calls but still updates
     * the system macro.
     */
    private void activatePortItem(Object item, boolean inter) {
        if (!isMenuItem(item)) {
            return;
        }

        // op becomes 1 only for an internal switch to a plain port, the one case that calls
        // sendSlotCommand afterwards.
        int op = 0;

        // getSessionInfo fills a 16-byte dongle id and an 8-byte port id; a negative result means
        // no session and aborts the switch.
        byte[] didOrg = new byte[16];
        byte[] pidOrg = new byte[8];
        ConnectionHandler ch = DeviceClientManager.getActiveHandle();
        if (ch.getSessionInfo(didOrg, pidOrg) < 0) {
            return;
        }
        DevicePort portCurrent = getPortByDid(didOrg);
        if (portCurrent == null) {
            return;
        }
        DevicePort portNew = portOf(item);
        if (portNew == null) {
            return;
        }

        DebugUtil.logMessage("execMenu " + portNew.deviceName + ", port " + portNew.portId + ", modulename:" + portNew.optionalText);

        boolean internalchange = true;

        // KN1000 and CN8000 modules always need a new viewer
        if ((portNew != null) && (portNew.optionalText != null)) {
            if ((portNew.optionalText.indexOf("KN1000") >= 0) ||
                    (portNew.optionalText.indexOf("CN8000") >= 0)) {
                internalchange = false;
            }
        }

        DebugUtil.logMessage("internalchange:" + internalchange + ", CC2000Values.nVT:" + AppState.deviceType);

        // All three must hold for an internal switch; device types accepted by isSpecialState
        // always take the relaunch path below.
        if ((internalchange) && (!isSpecialState(AppState.deviceType)) && (ByteKey.bytesEqual(portCurrent.deviceId, portNew.deviceId)))
        {
            // Current panel and label state is applied through the client manager before the
            // connection changes.
            sendPortState();
            DebugUtil.logMessage("internal change port.");
            // A slot switch reuses the session of the port's link and sets bladeId and slot as
            // credentials before connecting to the same dongle.
            if ((item instanceof PortItem) && (((PortItem) item).slot != null)) {
                if (inter) {
                    DeviceSession previousDeviceSession = DeviceSession.getSession(portNew.getLink().getSessionId());
                    PortItem pmi = (PortItem) item;
                    DeviceClientManager.getInstance().setDongleId(portNew.dongleId);
                    DeviceClientManager.getInstance().setCredentials(pmi.deviceId, pmi.slot);
                    DeviceClientManager.getInstance().connectByDongleId(portNew.dongleId, previousDeviceSession);
                    showTimedMessage(false, "");
                }

            }
            else
            {
                // A plain port connects with no previous session and then refreshes client states.
                if (inter) {
                    DebugUtil.logMessage("changePort 1");
                    DeviceClientManager.getInstance().connectByDongleId(portNew.dongleId, null);
                    DeviceClientManager.getInstance().refreshClientStates();
                    showTimedMessage(false, "");
                }
                op = 1;
            }

            updateSystemMacro();

            // sendSlotCommand works from selectedItem, not from item, and returns unless that is a
            // slot PortItem of a blade port.
            if ((op != 0) && (inter)) {
                sendSlotCommand();
            }
            return;
        }

        // Relaunch path: the current link's connector is shut down before the new connection is
        // set up.
        portCurrent.getLink().shutdownConnector();

        DebugUtil.logMessage("Launch new viewer");
        PortItem pmi = null;
        PortMenu.showTimedMessage(false, "");
        if ((item instanceof PortItem)) {
            pmi = (PortItem) item;
        }

        try {
            // Mode settings are saved before the client manager is told about the new dongle and
            // credentials.
            CCModeStore.saveMode(AppSettings.modeSettings);

            DebugUtil.logMessage("parser.sendCmd");

            DeviceClientManager.getInstance().setDongleId(portNew.dongleId);
            if (pmi != null) {
                DeviceClientManager.getInstance().setCredentials(pmi.deviceId, pmi.slot);
            }

            // the state packet's 4-byte position header is replaced by didOrgPos
            byte[] didOrgPos = ByteUtil.concat(didOrg, ch.getPosition());
            byte[] newPos = instance.buildStatePacket(ch);
            // With a 4-byte position, didOrgPos is 20 bytes; a 44-byte state packet (14 header
            // bytes plus 30 of settings) then gives a 60-byte body, with the position at offset 16
            // and panel data plus settings from offset 20. A null packet from a failed
            // serialization throws here and is only logged.
            byte[] msgBody = new byte[didOrgPos.length + newPos.length - 4];
            System.arraycopy(didOrgPos, 0, msgBody, 0, didOrgPos.length);
            System.arraycopy(newPos, 4, msgBody, didOrgPos.length, newPos.length - 4);
            DeviceClientManager.getInstance().applyRemotePosition(msgBody, 16);
            DeviceClientManager.getInstance().loadSettings(msgBody, 20);
            DeviceClientManager.getInstance().connectByDongleId(portNew.dongleId, null);
            DeviceClientManager.getInstance().refreshClientStates();
        } catch (Exception e) {
            DebugUtil.logException("", e);
        }
    }

    /**
     * Assembles the same 16-byte id, position and state body as the relaunch path and applies it
     * without connecting; it returns silently when there is no session.
     */
    private void sendPortState() {
        ConnectionHandler ch = DeviceClientManager.getActiveHandle();
        byte[] didOrg = new byte[16];
        byte[] pidOrg = new byte[8];
        if (ch.getSessionInfo(didOrg, pidOrg) < 0) {
            return;
        }

        byte[] result = ByteUtil.concat(didOrg, ch.getPosition());
        byte[] packet = instance.buildStatePacket(ch);
        byte[] msgBody = new byte[result.length + packet.length - 4];
        System.arraycopy(result, 0, msgBody, 0, result.length);
        System.arraycopy(packet, 4, msgBody, result.length, packet.length - 4);
        DeviceClientManager.getInstance().applyRemotePosition(msgBody, 16);
        DeviceClientManager.getInstance().loadSettings(msgBody, 20);
    }

    /**
     * Sends the selected slot to the agent, but only for a slot PortItem of a blade port. The slot
     * is parsed as decimal and masked to a byte, e.g. "12" gives 12 and "300" gives 44; the parse
     * sits before the try, so a non-numeric slot throws to the caller.
     */
    public void sendSlotCommand() {
        DevicePort p = portOf(this.selectedItem);
        if (p == null) {
            return;
        }
        if ((p.bladeId == null) || (p.slotText == null)) {
            return;
        }
        if (!(this.selectedItem instanceof PortItem)) {
            return;
        }

        PortItem pmi = (PortItem) this.selectedItem;
        MacroData md = new MacroData();
        md.type = 1;
        md.data = p.dongleId;
        md.name = p.deviceName;
        md.flags = ((short) (Integer.parseInt(pmi.slot, 10) & 0xFF));
        DebugUtil.logMessage("Send slot" + pmi.slot);
        try {
            CCModeStore.saveMode(AppSettings.modeSettings);
            AgentClient.getInstance().sendSlot(md);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the blade submenu for the first PortItem whose slot equals slotLabel exactly, so "02"
     * does not match "2"; a null group gives null.
     */
    private PortItem findSlotInGroup(DeviceMenu group, String slotLabel) {
        if (group == null) {
            return null;
        }
        Component[] list = group.getMenuComponents();
        for (int k = 0; k < list.length; k++) {
            if (((list[k] instanceof PortItem)) && (((PortItem) list[k]).slot.equals(slotLabel))) {
                return (PortItem) list[k];
            }
        }
        return null;
    }

    /**
     * Makes the item for did the active one, narrowing a blade to the slot named by
     * SettingsManager.current.label when set. An unknown did clears the selection and re-enables
     * everything; any exception is logged and leaves selectedItem unchanged.
     */
    public void updateForDid(byte[] did) {
        Object item;
        String slot;
        try {
            slot = null;
            if (SettingsManager.current != null) {
                slot = SettingsManager.current.label;
            }
            item = this.itemsByDid.get(new ByteKey(did));

            // The reference check runs before narrowing, so a blade's DeviceMenu never equals a
            // selected slot item and reselecting the same blade still re-applies the selection.
            if (this.selectedItem == item) {
                return;
            }
            DebugUtil.logMessage(String.format(" set menu enable since new did %s. ", new Object[]{DevicePort.formatId(did)}));
            if (item == null) {
                DebugUtil.logMessage(" menu is null enable all menu");
                enableAllItems();
                this.selectedItem = null;
                return;
            }
            if ((item instanceof DeviceMenu)) {
                if (slot != null) {
                    // When the slot label matches no slot this yields null, which
                    // applyItemSelection treats as resetting all items, and selectedItem becomes
                    // null.
                    item = findSlotInGroup((DeviceMenu) item, slot);
                }

            }

            if (!applyItemSelection(item)) {
                return;
            }
            this.selectedItem = item;
        } catch (Exception e) {
            DebugUtil.logException("", e);
        }
    }

    /**
     * Handles a slot report. Returns -1 for a non-MacroData message or when no PortItem is
     * selected, 0 when it is handled or concerns another port, and -2 when the slot is not in the
     * port's list, which re-enables everything and shows a blocking status. Example: slotText
     * "1,2,4" with flags 3 returns -2; flags 2 keeps selected "2" disabled or, when "1" is
     * selected, switches to Slot 2 with inter false.
     */
    public int handleSlotMessage(Object message) {
        if (message == null) {
            return -1;
        }
        if (!(message instanceof MacroData)) {
            return -1;
        }

        if (this.selectedItem == null) {
            return -1;
        }
        if (!(this.selectedItem instanceof PortItem)) {
            return -1;
        }
        MacroData pmi = (MacroData) message;
        DevicePort p = portOf(this.selectedItem);
        if ((p.bladeId == null) || (p.slotText == null)) {
            return 0;
        }
        if (!ByteKey.bytesEqual(pmi.data, p.dongleId)) {
            return 0;
        }
        String[] slots = p.slotText.split(",");
        DebugUtil.logMessage("recv slot:" + pmi.flags + ", cur slot:" + p.slotText);
        for (int k = 0; k < slots.length; k++) {
            if (Integer.parseInt(slots[k], 10) == pmi.flags) {
                // The reported slot is the selected one: it stays disabled and the status overlay
                // is cleared.
                if (Integer.parseInt(((PortItem) this.selectedItem).slot, 10) == pmi.flags) {
                    if ((this.selectedItem instanceof PortItem)) {
                        ((PortItem) this.selectedItem).setEnabled(false);
                    }
                    showStatus(false, "");
                }
                else {
                    PortItem s = findSlotItem(pmi.data, slots[k]);
                    // findSlotItem uses the reported dongle id to find the blade; inter false
                    // keeps activatePortItem from issuing connection calls for a change already
                    // made.
                    activatePortItem(s, false);
                }
                return 0;
            }
        }
        DebugUtil.logMessage("No access right for slot " + pmi.flags + ", so enable all.");
        enableAllItems();
        showStatus(true, "No access right for slot " + pmi.flags + ".");
        return -2;
    }

    /**
     * Sets AppState.waitTime to 1, raised to 5000 when the item's stored group holds more than one
     * entry, e.g. a station with three ports; an unknown did leaves it at 1.
     */
    public void updateWaitTime(byte[] did) {
        AppState.waitTime = 1;
        JMenuItem item = (JMenuItem) this.itemsByDid.get(new ByteKey(did));
        if (item == null) {
            return;
        }
        Object ports = null;
        Vector ports1;
        if ((item instanceof PortItem)) {
            ports1 = ((PortItem) item).ports;
        } else if ((item instanceof DeviceMenu)) {
            ports1 = ((DeviceMenu) item).ports;
        } else {
            return;
        }

        int count = 0;
        if (ports1 != null) {
            count = ports1.size();
        }
        if (count > 1)
            AppState.waitTime = 5000;
    }

    /**
     * Reapplies the stored label so a changed quality setting updates its prefix.
     */
    public void refreshLabel() {
        setPortLabel(this.lastLabel);
    }

    /**
     * Quality bit 0 set with bit 1 clear prefixes "[S] ", both set prefixes "[P]" without a space:
     * quality 1 gives "[S] Port3", 3 gives "[P]Port3", 0 or 2 leave it plain. The casts need
     * AppState.portLabel to be a ButtonLabel and portTimedPanel a TimedMessagePanel.
     */
    private void setPortLabel(String label) {
        this.lastLabel = label;
        if ((SettingsManager.current != null) && (
                (SettingsManager.current.quality & 0x1) != 0)) {
            if ((SettingsManager.current.quality & 0x2) == 0) {
                label = "[S] " + label;
            } else {
                label = "[P]" + label;
            }
        }

        ((ButtonLabel) AppState.portLabel).setTitle(label);
        // With the label visible the timed panel only takes the text and stays hidden; otherwise
        // the panel shows the label and any status overlay is cleared.
        if (AppState.portLabel.isVisible()) {
            ((TimedMessagePanel) AppState.portTimedPanel).setMessage(label);
            AppState.portTimedPanel.setVisible(false);
        } else {
            ((TimedMessagePanel) AppState.portTimedPanel).show(label);
            showStatus(false, "");
        }
        DebugUtil.logMessage(String.format("portLable:%s", new Object[]{label}));
    }


    /**
     * When on, shows the modal panel, disables the toolbar, shows msg with duration -1 and hides
     * the port panel; when off, hides the modal and status panels.
     */
    public static void showStatus(boolean on, String msg) {
        AppState.modalPanel.setVisible(on);
        OSDToolBar.getInstance().setDisabled(on);
        if (on) {
            ((TimedMessagePanel) AppState.statusTimedPanel).show(msg, -1);
            AppState.portTimedPanel.setVisible(false);
        }
        else {
            AppState.statusTimedPanel.setVisible(false);
        }
    }

    /**
     * Every call in this class passes false, so here it only hides the status panel; true would
     * show msg with duration 3000.
     */
    public static void showTimedMessage(boolean visible, String msg) {
        if (visible)
            ((TimedMessagePanel) AppState.statusTimedPanel).show(msg, 3000);
        else
            AppState.statusTimedPanel.setVisible(false);
    }

    /**
     * True only for device types 100 and 101, which activatePortItem always handles by
     * relaunching.
     */
    public static boolean isSpecialState(int nVT) {
        if ((nVT == 100) || (nVT == 101))
            return true;
        return false;
    }

    /**
     * Converts vid to bytes with the platform charset, looks up the port and forwards status with
     * the first four bytes of its portId read as an int.
     */
    public void onStatusForPort(int status, String vid)
    {
        DevicePort p = getPortByDid(vid.getBytes());
        if (p == null) {
            return;
        }
        onPortSwitched(status, ByteUtil.readInt(p.portId, 0));
    }

    /**
     * Reacts to a report that the session's port changed, provided viewer 0 has a visible top
     * frame and a session exists. The new port is searched only within the current station's
     * group. No match enables all items and shows a blocking message, the same dongle is confirmed
     * in place, and any other port is switched to with inter true.
     */
    public void onPortSwitched(int status, int port_org) {
        DebugUtil.logMessage("st=" + status + ", p=" + Integer.toHexString(port_org));

        ModeUpdater frame = ErrorReporter.getInstance().getViewer(0);
        if (frame == null) {
            return;
        }

        JFrame f = frame.getTopFrame();
        if ((null == f) || (!f.isVisible())) {
            return;
        }

        byte[] didOrg = new byte[16];
        byte[] pidOrg = new byte[8];
        if (VideoWallController.getInstance().getSessionInfo(didOrg, pidOrg) < 0) {
            return;
        }

        DebugUtil.logMessage("didOrg=" + new String(didOrg) + "pidOrg=" + DataConversion.bytesToHex(pidOrg));

        Vector ports = getGroupByDid(didOrg);
        if (ports == null) {
            return;
        }
        DevicePort p = getPortByDid(didOrg);
        if (p == null) {
            return;
        }
        String portString = "";
        DevicePort q = null;
        int offset;
        byte[] pid;
        if ((status == -1) || (status == -2)) {
            // pid starts as eight 0xFF bytes and takes port_org's four bytes at the front; a first
            // byte of 255 is rejected. Second byte 255 gives a single number, e.g. 02 FF gives
            // "03", while 02 04 gives "03-05".
            pid = new byte[8];
            for (offset = 0; offset < 8; offset++) {
                pid[offset] = -1;
            }
            byte[] newPortCode = ByteUtil.intToBytes(port_org);
            System.arraycopy(newPortCode, 0, pid, 0, 4);
            if ((newPortCode[0] & 0xFF) == 255)
            {
                DebugUtil.logMessage("invalid new 4140 pid=" + DataConversion.bytesToHex(pid));
                return;
            }

            if ((newPortCode[1] & 0xFF) == 255)
                portString = zeroPad(newPortCode[0] + 1, 2);
            else {
                portString = zeroPad(newPortCode[0] + 1, 2) + "-" + zeroPad(newPortCode[1] + 1, 2);
            }

            DebugUtil.logMessage("new 4140 pid=" + DataConversion.bytesToHex(pid));

            q = findPortByVid(ports, pid);
        } else if (status >= 0) {
            // status and port_org are shown one-based, e.g. 0 and 4 give "01-05".
            portString = zeroPad(status + 1, 2) + "-" + zeroPad(port_org + 1, 2);
            q = null;

            if (AppState.deviceType == 7)
            {
                pid = new byte[8];
                // For device type 7 the last two pid bytes come from this four-digit string read
                // as hex, e.g. "0105" gives 0x01 0x05, after the first six bytes of the session's
                // port id.
                String hex = zeroPad(status + 1, 2) + zeroPad(port_org + 1, 2);
                System.arraycopy(pidOrg, 0, pid, 0, 6);
                System.arraycopy(DataConversion.hexToBytes(hex), 0, pid, 6, 2);
                q = findPortByVid(ports, pid);
            } else {
                // Other types compare ASCII digits, e.g. "0105", against bytes 12 to 15 of each
                // dongle id.
                byte[] portCode = buildPortCode(didOrg, status + 1, port_org + 1);
                q = findPortByAddress(ports, portCode);
            }

        }

        if (q == null) {
            enableAllItems();
            showStatus(true, "Current port is switched to [" + portString + "] by other users.");
            DebugUtil.logMessage("Current port is switched to [" + portString + "] by other users.");
            return;
        }

        DebugUtil.logMessage("did=" + new String(p.dongleId) + ", did2=" + new String(q.dongleId));
        // For a plain port the overlay is cleared and the selected item stays disabled; a blade
        // port is left unchanged here.
        if (ByteKey.bytesEqual(p.dongleId, q.dongleId))
        {
            if ((p.bladeId == null) || (p.slotText == null)) {
                showStatus(false, "");
                if ((this.selectedItem instanceof PortItem)) {
                    ((PortItem) this.selectedItem).setEnabled(false);
                    DebugUtil.logMessage("enable " + portOf(this.selectedItem).slotText);
                }
            }

            return;
        }

        ByteKey id = new ByteKey(q.dongleId);
        Object o = this.itemsByDid.get(id);
        activatePortItem(o, true);
    }

    /**
     * Returns the first port whose dongleId bytes 12 to 15 equal portCode, or null; each dongleId
     * must be at least 16 bytes long.
     */
    private DevicePort findPortByAddress(Vector ports, byte[] portCode) {
        DevicePort q = null;
        for (int k = 0; k < ports.size(); k++) {
            DevicePort t = (DevicePort) ports.elementAt(k);
            byte[] tmpAddr = new byte[4];
            System.arraycopy(t.dongleId, 12, tmpAddr, 0, 4);
            if (ByteKey.bytesEqual(tmpAddr, portCode))
            {
                return t;
            }
        }

        return null;
    }

    /**
     * Returns the first port whose portId equals pid byte for byte, or null.
     */
    private DevicePort findPortByVid(Vector ports, byte[] pid) {
        DevicePort q = null;
        for (int k = 0; k < ports.size(); k++) {
            DevicePort t = (DevicePort) ports.elementAt(k);
            if (ByteKey.bytesEqual(pid, t.portId))
            {
                return t;
            }
        }

        return null;
    }

    /**
     * Pads with leading zeros to digit characters or keeps only the last digit characters: (5,2)
     * gives "05" and (123,2) gives "23".
     */
    public static String zeroPad(int n, int digit) {
        String s = Integer.toString(n, 10);
        int len = s.length();
        if (len < digit)
            for (int i = len; i < digit; i++)
                s = "0" + s;
        else if (len > digit) {
            s = s.substring(len - digit);
        }
        return s;
    }

    /**
     * Produces four ASCII digits, two for l then two for p: (1,5) gives "0105".
     */
    private byte[] buildPortCode(byte[] guid, int l, int p) {
        byte[] b = new byte[4];
        byte[] s = zeroPad(l, 2).getBytes();
        System.arraycopy(s, 0, b, 0, 2);
        s = zeroPad(p, 2).getBytes();
        System.arraycopy(s, 0, b, 2, 2);
        return b;
    }

    /**
     * Builds the state packet without slot details.
     */
    public byte[] buildStatePacket(ConnectionHandler ch) {
        return buildStatePacketFor(ch, null);
    }

    /**
     * Writes a 14-byte header: bytes 0-3 position, byte 4 timed-panel visibility, 5-8 its x and y
     * as shorts, byte 9 label visibility, 10-13 its x and y. Serialized DisplaySettings follow,
     * holding toolbar, keyboard and zoom state, an optional slot and the frame geometry.
     * Coordinates are cast to short, and a failed serialization returns null.
     */
    private byte[] buildStatePacketFor(ConnectionHandler ch, PortItem portItem) {
        // The active client index selects which keyboard and macro-frame instances are captured.
        int vidx = DeviceClientManager.getActiveClientIndex();

        // position, then visibility and location of the port panel and the port label
        byte[] packet = new byte[14];
        int pktpos = 0;
        System.arraycopy(ch.getPosition(), 0, packet, pktpos, 4);
        pktpos += 4;
        int visible = 0;
        if (AppState.portTimedPanel.isVisible()) {
            visible = 1;
        }
        packet[pktpos] = ((byte) visible);
        pktpos++;
        Point loc = AppState.portTimedPanel.getLocation();
        ByteUtil.putShort(packet, pktpos, (short) loc.x);
        pktpos += 2;
        ByteUtil.putShort(packet, pktpos, (short) loc.y);
        pktpos += 2;
        visible = 0;
        if (AppState.portLabel.isVisible()) {
            visible = 1;
        }
        packet[pktpos] = ((byte) visible);
        pktpos++;
        loc = AppState.portLabel.getLocation();
        ByteUtil.putShort(packet, pktpos, (short) loc.x);
        pktpos += 2;
        ByteUtil.putShort(packet, pktpos, (short) loc.y);
        pktpos += 2;

        DisplaySettings ds = new DisplaySettings();
        ds.screen = OSDToolBar.getInstance().saveState();
        ds.options = OnScreenKeyboard.getInstance(vidx).captureState();
        ds.zoom = MacroModFrame.getInstance(vidx).saveWindowState();
        if (portItem != null) {
            ds.title = portItem.deviceId;
            ds.label = portItem.slot;
        }
        ModeUpdater frame = ErrorReporter.getInstance().getViewer(0);
        if (frame != null) {
            JFrame f = frame.getTopFrame();
            if ((null != f) && (f.isVisible())) {
                // an undecorated (full screen) frame is marked by 65535 origin
                if (f.isUndecorated()) {
                    ds.originX = 65535;
                    ds.originY = 65535;
                }
                else
                {
                    // Size is recorded only for a decorated frame; the full-screen marker leaves
                    // width and height at their defaults.
                    ds.originX = f.getX();
                    ds.originY = f.getY();
                    ds.width = f.getWidth();
                    ds.height = f.getHeight();
                }
            }
        }
        byte[] msgBody = null;
        try {
            byte[] settings = DataConversion.serialize(ds);

            msgBody = new byte[settings.length + packet.length];

            System.arraycopy(packet, 0, msgBody, 0, packet.length);
            System.arraycopy(settings, 0, msgBody, packet.length, settings.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msgBody;
    }

    /**
     * Installs the current port's system macro on the active client's frame. It finds the port of
     * the session's dongle, then the imported macro whose getCount equals the port's macroIndex,
     * and turns each record into a KeyMacroEntry. No session, an unknown port, a macroIndex of 0
     * or less, or no matching macro changes nothing.
     */
    public void updateSystemMacro() {
        int vidx = DeviceClientManager.getActiveClientIndex();
        DebugUtil.logMessage("begin update sysmacro 1");
        byte[] did = new byte[16];
        byte[] pid = new byte[8];
        if (VideoWallController.getInstance().getSessionInfo(did, pid) < 0) {
            return;
        }

        Object o = this.itemsByDid.get(new ByteKey(did));
        DevicePort port = portOf(o);

        if (port == null) {
            return;
        }

        DebugUtil.logMessage("mac idx:" + port.macroIndex);

        if (port.macroIndex <= 0)
        {
            return;
        }
        DebugUtil.logMessage("update sysmacro 2: has macro");

        Vector globalMacros = MacroManager.getInstance().getImportedMacros();
        MacroRecord macro = null;
        for (int k = 0; k < globalMacros.size(); k++) {
            MacroRecord t = (MacroRecord) globalMacros.elementAt(k);
            if (t.getCount() == port.macroIndex) {
                macro = t;
                break;
            }
        }

        if (macro != null) {
            DebugUtil.logMessage("sysmacroIdx=" + macro.getCount() + ",did=" + DataConversion.bytesToHex(did));
            Vector records = macro.getData();
            // One-element arrays act as out-parameters that extractKey fills for each record;
            // records for which it returns -1 are skipped.
            int[] _keycode = new int[1];
            int[] _firstWord = new int[1];
            int[] _modifier = new int[1];
            Vector sysMacro = new Vector();

            for (int k = 0; k < records.size(); k++) {
                Object keyName = records.elementAt(k);

                int lineType = MacroManager.getInstance().extractKey(keyName, _keycode, _firstWord, _modifier);
                if (lineType != -1) {
                    KeyMacroEntry entry = new KeyMacroEntry();
                    entry.code = _keycode[0];
                    entry.extra = _firstWord[0];
                    entry.action = _modifier[0];
                    sysMacro.add(entry);
                    DebugUtil.logMessage("add " + k + ",keycode=" + entry.code + ",location=" + entry.extra + ",state=" + entry.action);
                }

            }

            // The frame is looked up by the active client index; without one the built list is
            // dropped.
            ModeUpdater frame = ApplicationFrame.findInstance(vidx);
            if (frame != null)
                frame.setSystemMacro(sysMacro);
        }
    }
}
