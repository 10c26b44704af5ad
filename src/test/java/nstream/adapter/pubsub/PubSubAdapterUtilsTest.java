/*
 * Tests content decoding, ingress and egress settings parsing, and relaying, with settings written
 * as JSON that uses ' in place of ".
 */
package nstream.adapter.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.pubsub.v1.PubsubMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import nstream.adapter.common.ext.PubSubIngressSettings;

import org.junit.Test;

import swim.codec.Format;
import swim.json.Json;
import swim.structure.Value;
import swim.util.Log;

public class PubSubAdapterUtilsTest {

  static final Log LOG = new Log() { };

  /** JSON text written with ' for ". */
  static String json(String text) {
    // Every ' becomes ", including any inside values, so {'a':1} turns into {"a":1}.
    return text.replace('\'', '"');
  }

  static PubSubIngressSettings settings(String slots) {
    // The "@" key becomes the record's tag and its value 0 is dropped. For example,
    // settings("'contentTypeOverride':'json'") yields a tagged record with that one slot.
    return PubSubAdapterUtils.evaluateIngressSettings(LOG, Json.parse(json("{'@pubsubIngressSettings':0," + slots + "}")));
  }

  static String assemble(String content, String slots) throws Exception {
    return PubSubAdapterUtils.assembleContent(json(content).getBytes(), settings(slots)).toString();
  }

  @Test
  public void ingestRelaysTheDecodedValueToTheSchemasNodeAndLane() throws Exception {
    List<String> commands = new ArrayList<>();
    // The instance initializer sets ingressSettings directly and bypasses props and loadSettings.
    PubSubIngestingPatch patch = new PubSubIngestingPatch() {
      {
        ingressSettings = settings("'contentTypeOverride':'json',"
            + "'relaySchema':{'nodeUri':'/vehicle/$id','laneUri':'addEvent','value':'$speed'}");
      }
    };
    patch.agentContext = (nodeUri, laneUri, value) -> commands.add(nodeUri + " " + laneUri + " " + value);
    patch.ingest(PubsubMessage.newBuilder().setData(ByteString.copyFromUtf8(json("{'id':7,'speed':30}"))).build());
    // $id resolves to 7, giving /vehicle/7. '$speed' is the whole value string, so the body is the
    // speed field, 30, not the message.
    assertEquals(List.of("/vehicle/7 addEvent 30"), commands);
  }

  @Test
  public void assembleContentDecodesAsTheSettingsSay() throws Exception {
    assertEquals(json("{'a':1}"), assemble("{'a':1}", "'contentTypeOverride':'json'"));
    String octets = "'contentTypeOverride':'octet-stream'";
    // With Base64 the four characters decode to two bytes, 104 and 105.
    assertEquals("[104,105]", assemble("aGk=", octets + ",'contentEncodingOverride':'Base64'"));
    // Without an encoding the bytes are the text's own: a=97, G=71, k=107, '='=61.
    assertEquals("[97,71,107,61]", assemble("aGk=", octets));
    // '*' is no Base64 character, so decoding with the lower-case name fails.
    assertThrows(IllegalArgumentException.class, () -> assemble("a*", octets + ",'contentEncodingOverride':'base64'"));
    // With no content type the text comes back as a JSON string. No decoding is applied, even
    // though '{' is not Base64.
    assertEquals(json("'{\\'a\\':1}'"), assemble("{'a':1}", "'contentEncodingOverride':'base64'"));
    // The string molder wins over the json content type.
    assertEquals(json("'[1]'"), assemble("[1]", "'valueMolder':'string','contentTypeOverride':'json'"));

    Path descriptor = Files.createTempFile("vehicle", ".desc");
    // protoFilePath takes a serialized FileDescriptorProto, here message Vehicle with an int32
    // field speed numbered 1.
    Files.write(descriptor, FileDescriptorProto.newBuilder().setName("vehicle.proto")
        .addMessageType(DescriptorProto.newBuilder().setName("Vehicle").addField(FieldDescriptorProto.newBuilder()
            .setName("speed").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_INT32)))
        .build().toByteArray());
    // Byte 8 is the key (1<<3)|0, which means field 1 as a varint, and 30 is its value, so speed
    // is 30, printed as the text "30".
    assertEquals(json("{'speed':'30'}"), PubSubAdapterUtils.assembleContent(new byte[] {8, 30},
        settings("'contentTypeOverride':'protobuf','protoFilePath':'" + descriptor + "'")).toString());
  }

  @Test
  public void ingressSettingsComeFromATaggedRecordOrAPropertiesFile() throws Exception {
    String schema = json("{'nodeUri':'/a','laneUri':'b'}");
    Path properties = Files.createTempFile("ingress", ".properties");
    Files.writeString(properties, "subscriberProvisionName=sub\nrelaySchema=" + schema);
    // The settings are compared by their debug text.
    assertEquals(Format.debug(settings("'subscriberProvisionName':'sub','relaySchema':" + schema)),
        Format.debug(PubSubAdapterUtils.evaluateIngressSettings(LOG, Value.fromObject(properties.toString()))));
    // An untagged record and a missing file are both expected to throw.
    for (Value conf : List.of(Json.parse(schema), Value.fromObject(properties + ".absent"))) {
      assertThrows(IllegalArgumentException.class, () -> PubSubAdapterUtils.evaluateIngressSettings(LOG, conf));
    }
  }

  @Test
  public void egressSettingsFallBackToTheDefaultForAConfThatDoesNotCast() {
    PubSubPublishingAgent agent = new PubSubPublishingAgent() { };
    // A string conf does not cast, so the very same default instance comes back.
    assertSame(PubSubEgressSettings.defaultSettings(), agent.parseEgressSettings(Value.fromObject("conf")));
    // Unlike ingress, an untagged record does cast for egress.
    assertEquals("p", agent.parseEgressSettings(Json.parse(json("{'publisherProvisionName':'p'}"))).getPublisherProvisionName());
  }
}
