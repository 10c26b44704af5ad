/*
 * Reads a binary FileDescriptorProto from a file, builds its descriptor and returns the first
 * message type in it. Also flattens a decoded DynamicMessage into a Record of string slots.
 */
package nstream.adapter.pubsub;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import swim.structure.Record;
import swim.structure.Value;

public final class PubSubProtoUtil {

  private PubSubProtoUtil() {

  }

  /**
   * Only fields present in getAllFields become slots, and each value is stored as its toString. A
   * repeated int field holding 1 and 2 therefore becomes the single string "[1, 2]".
   */
  static Value convertDynamicMessageToSwimValue(DynamicMessage dynamicMessage) {
    Record record = Record.create();
    for (Map.Entry<FieldDescriptor, Object> entry : dynamicMessage.getAllFields().entrySet()) {
      record.slot(entry.getKey().getName(), Value.fromObject(entry.getValue().toString()));
    }
    return record;
  }

  /**
   * Re-reads and rebuilds the file on each call, so the file is read again for every protobuf
   * message that assembleContent decodes.
   */
  public static Descriptor getProtoDescriptorForTopic(String protoFilePath) throws IOException, DescriptorValidationException {
    return loadProtoDescriptor(protoFilePath);
  }

  private static Descriptor loadProtoDescriptor(String protoFilePath) throws IOException, DescriptorValidationException {
    FileDescriptorProto proto;
    try (FileInputStream protoStream = new FileInputStream(protoFilePath)) {
      proto = FileDescriptorProto.parseFrom(protoStream);
    }
    // With an empty dependency array, a proto file that imports other files fails to build.
    FileDescriptor fileDescriptor = FileDescriptor.buildFrom(proto, new FileDescriptor[]{});
    // Only the first message type is used, and a file that declares no messages throws here.
    return fileDescriptor.getMessageTypes().get(0);
  }

}
