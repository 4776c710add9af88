// Stand-in printer: an SNMP agent (v1/v2c GET and GETNEXT, UDP port 161, built on SNMP4J) answering from the plain data in snmp-agent.properties.
package standin.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public final class SnmpAgent implements CommandResponder {
    // The data lives in a system property, so that every class loader of the JVM sees one agent per address.
    private static final String DATA = "standin.printer.snmp.";

    private final String address;

    private SnmpAgent(String address) {
        this.address = address;
    }

    public static synchronized void start(String address) throws IOException {
        if (System.getProperty(DATA + address) != null) {
            return;
        }
        Properties data = new Properties();
        try (InputStream in = SnmpAgent.class.getResourceAsStream("snmp-agent.properties")) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(address), 161)));
        snmp.addCommandResponder(new SnmpAgent(address));
        snmp.listen();
        store(address, data);
    }

    /** Sets (null: removes) what the printer at address reports under oid, as a change at the printer would. */
    public static synchronized void set(String address, String oid, String value) throws IOException {
        Properties data = load(address);
        if (value == null) {
            data.remove(oid);
        } else {
            data.setProperty(oid, value);
        }
        store(address, data);
    }

    /** What the printer at address reports, OID = value. */
    static Properties load(String address) throws IOException {
        Properties data = new Properties();
        data.load(new StringReader(System.getProperty(DATA + address)));
        return data;
    }

    private static void store(String address, Properties data) throws IOException {
        StringWriter text = new StringWriter();
        data.store(text, null);
        System.setProperty(DATA + address, text.toString());
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        // GETBULK, SET and any other request type get no reply at all here, whereas a real SNMPv2c
        // agent answers GETBULK and replies to a SET, if only with an error.
        if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
            return;
        }
        TreeMap<OID, Variable> mib = new TreeMap<>();
        try {
            for (Map.Entry<Object, Object> entry : load(address).entrySet()) {
                String value = ((String) entry.getValue()).trim();
                mib.put(new OID((String) entry.getKey()), value.matches("-?\\d+") ? new Integer32(Integer.parseInt(value))
                        : value.matches("0x[0-9a-fA-F]+") ? OctetString.fromHexString(value.substring(2))
                        : new OctetString(value));
            }
        } catch (IOException e) {
            return;
        }
        // The community string is never checked, so a request under any community gets an answer,
        // unlike an agent that drops requests whose community it does not know.
        boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding binding = response.get(i);
            Map.Entry<OID, Variable> found = request.getType() == PDU.GET
                    ? (mib.containsKey(binding.getOid()) ? mib.floorEntry(binding.getOid()) : null)
                    : mib.higherEntry(binding.getOid());
            if (found != null) {
                binding.setOid(found.getKey());
                binding.setVariable(found.getValue());
            } else if (v1) {
                response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            } else {
                binding.setVariable(request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            e.printStackTrace();
        }
        event.setProcessed(true);
    }
}
