/*
 * Checks that every header message, object header and superblock writes exactly as many bytes as
 * it reports. The first test builds one list covering default data types, attributes, fill values,
 * dataspaces, layouts, info and link messages. It then writes each one with its metadata into its
 * own buffer and compares the byte count with getTotalSize for that header. It does this once with
 * order tracking off and once with it on. The second test writes object headers at three chunk
 * sizes, then a superblock.
 */
package com.solrevex.hdf5.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.hdf5.BufferedChecksumChannel;
import com.solrevex.hdf5.ByteOutput;
import com.solrevex.hdf5.message.data.DataSpaceMsgV2;
import com.solrevex.hdf5.message.data.DataType;
import com.solrevex.hdf5.message.data.DefaultDataType;
import com.solrevex.hdf5.message.data.FixedStringType;
import com.solrevex.hdf5.message.data.LayoutMsgV3;
import com.solrevex.hdf5.message.info.AttributeInfo;
import com.solrevex.hdf5.message.info.GroupInfo;
import com.solrevex.hdf5.message.info.LinkInfo;
import com.solrevex.hdf5.metadata.GlobalHeap;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;
import com.solrevex.hdf5.metadata.SuperBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Every message, header and block writes exactly the size it reports, since the layout is
 * computed from the sizes before anything is written.
 */
class MessageSizeTest {

	@Test
	void messagesWriteTheSizeTheyReport() throws IOException {
		// The default types are copied into an ArrayList because the list returned by
		// Arrays.asList cannot grow, and the messages below are appended to it.
		List<HeaderMsg> messages = new ArrayList<>(Arrays.asList(DefaultDataType.values()));
		// This heap sizes a string by its char count, so the heap-backed attributes below use
		// ASCII values.
		GlobalHeap<String> heap = new GlobalHeap<>(s -> s.length(), (s, out) -> out.writeBytes(s));
		// Names and values use non-ASCII characters and large lengths, such as 70,000 and 40,000,
		// so that length fields and encoded sizes that depend on content are exercised.
		messages.addAll(List.of(AttributeMsgV3.getAttribute("\u00e9", "text \u20ac"),
				AttributeMsgV3.getAttribute("long", "x".repeat(70_000), heap),
				AttributeMsgV3.getAttribute("strings", new String[] { "a", "bc" }, heap),
				AttributeMsgV3.getReferenceAttribute("ref", 42), AttributeMsgV3.getMinimalAttribute("min", 40_000),
				AttributeMsgV3.getAttribute("longs", new long[] { 1, 2 }), AttributeMsgV3.getAttribute("d", 0.5),
				AttributeMsgV3.getAttribute("s", (short) 1), AttributeMsgV3.getMarkerAttribute("marker"),
				FillValueMsgV3.UNDEFINED, FillValueMsgV3.getFillMsg(2.5), FillValueMsgV3.getNullDefault(DefaultDataType.FIXED16),
				NilMsg.getNil(5), DataSpaceMsgV2.SCALAR_DS_MSG, DataSpaceMsgV2.NULL_DS_MSG,
				DataSpaceMsgV2.getArrayDSMsg(3, 2), DataSpaceMsgV2.getSimpleDSMsg(new long[] { 2, 3 }, new long[] { 4, 5 }),
				FixedStringType.getStringType(7, FixedStringType.Padding.SPACE_PAD, FixedStringType.CharSet.ASCII),
				DataType.createGeneric((byte) 0x13, new byte[3], 4, new byte[] { 1, 2 }),
				new LayoutMsgV3(100, 24), new LayoutMsgV3((byte) 0, new byte[] { 0, 0, 1 }),
				new AttributeInfo(), LinkInfo.getCompactIndexedAndTracked(3), GroupInfo.DEFAULT_GROUP_INFO));
		// A second AttributeInfo with its index and creation order address set sits beside the
		// default one listed above, so both states are covered.
		AttributeInfo attributeInfo = new AttributeInfo();
		attributeInfo.setMaxIndex(4);
		attributeInfo.setCreationOrderAddress(99);
		GroupInfo groupInfo = new GroupInfo();
		groupInfo.setPhaseChange(8, 0);
		groupInfo.setEntryInfo(4, 1);
		// There is one link of each kind: a soft link with a non-ASCII name and a creation order,
		// an external link with a 300-character name, and a hard link.
		LinkMsg soft = LinkMsg.createLink("soft \u00e9");
		soft.setSoftLink("/a0");
		soft.setCreationOrder(3);
		LinkMsg external = LinkMsg.createLink("n".repeat(300));
		external.setExternalLink("other.h5", "/a1");
		LinkMsg hard = new LinkMsg();
		hard.setLinkName("a0", false, false);
		hard.setHardLink(48);
		messages.addAll(List.of(attributeInfo, groupInfo, soft, external, hard));

		// getTotalSize takes the header, so each message is measured under both order-tracking
		// settings.
		for (boolean trackOrder : new boolean[] { false, true }) {
			ObjectHeaderV2 header = new ObjectHeaderV2();
			header.trackOrder(trackOrder);
			for (HeaderMsg message : messages) {
				// A fresh buffer for each message makes out.size() count only that message.
				ByteOutput out = new ByteOutput();
				message.writeMsgWithMD(header, out);
				assertEquals(message.getTotalSize(header), out.size(), message.toString());
			}
		}
	}

	@Test
	void headersAndSuperBlockWriteTheSizeTheyReport() throws IOException {
		// Times and change counts are stored only for chunk sizes 300 and 70,000, so headers both
		// with and without them are checked.
		for (long chunkSize : new long[] { 10, 300, 70_000 }) {
			ObjectHeaderV2 header = new ObjectHeaderV2();
			header.storeTimes(chunkSize > 10);
			header.storeChanges(chunkSize > 10);
			header.setHeaderSize(chunkSize);
			ByteOutput out = new ByteOutput();
			// The chunk is filled with exactly chunkSize bytes, and the size is compared only
			// after the try block has closed the channel.
			try (BufferedChecksumChannel channel = header.writeWithHash(out)) {
				channel.writeNulls((int) chunkSize);
			}
			assertEquals(header.getTotalSize(), out.size());
		}
		ByteOutput out = new ByteOutput();
		SuperBlock.create(1000).writeWithHash(out);
		assertEquals(SuperBlock.SUPERBLOCK_SIZE, out.size());
	}
}
