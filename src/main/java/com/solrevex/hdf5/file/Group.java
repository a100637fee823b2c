/*
 * Builds an HDF5 group object header, used as the root group of a table. tableRootGroup fills the
 * group with a hard link per dataset and with integer attributes for row and column counts plus
 * any extra typed attributes. getHeader sums the sizes of all messages to size the header.
 * writeHeader then writes the same messages, in the same order, through a checksummed channel.
 * Child addresses are filled in through setChildAddress after the group is created. attInfo and
 * linkInfo are assigned only in tableRootGroup, so headers are built from its result.
 */
package com.solrevex.hdf5.file;

import com.solrevex.hdf5.BufferedChecksumChannel;
import com.solrevex.hdf5.SeekableDataOutputByteChannel;
import com.solrevex.hdf5.message.AttributeMsgV3;
import com.solrevex.hdf5.message.LinkMsg;
import com.solrevex.hdf5.message.info.AttributeInfo;
import com.solrevex.hdf5.message.info.GroupInfo;
import com.solrevex.hdf5.message.info.LinkInfo;
import com.solrevex.hdf5.metadata.ObjectHeaderV2;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A hdf5 group.
 */
public class Group implements H5Node {

	private String name;
	private final GroupInfo groupInfo = GroupInfo.DEFAULT_GROUP_INFO;
	private AttributeInfo attInfo;
	private LinkInfo linkInfo;
	/**
	 * Insertion-ordered maps, so messages are sized and written in the order they were added.
	 */
	private Map<String, AttributeMsgV3> attributes = new LinkedHashMap<>();
	private Map<String, LinkMsg> linkMessages = new LinkedHashMap<>();

	/**
	 * Uses name to find the correct child and sets the address for the hard link.
	 * @param name the name of the child
	 * @param address the address of the child
	 */
	public void setChildAddress(String name, long address) {
		LinkMsg value = linkMessages.get(name);
		// A name with no link is ignored and no address is set.
		if (value == null) {
			return; // should not happen
		}
		value.setHardLink(address);
	}

	@Override
	public ObjectHeaderV2 getHeader(boolean trackCreationOrder, boolean trackAttributeCreationOrder) {
		ObjectHeaderV2 header = new ObjectHeaderV2();
		header.indexOrder(trackAttributeCreationOrder);
		header.trackOrder(trackCreationOrder);

		// Header size is the total of every message that writeHeader emits; the two must cover the
		// same messages.
		long chunkSize = groupInfo.getTotalSize(header) + attInfo.getTotalSize(header)
				+ attributes.values().stream().mapToLong(msg -> msg.getTotalSize(header)).sum()
				+ linkInfo.getTotalSize(header)
				+ linkMessages.values().stream().mapToLong(msg -> msg.getTotalSize(header)).sum();
		header.setHeaderSize(chunkSize);
		return header;
	}

	@Override
	public void writeHeader(ObjectHeaderV2 header, SeekableDataOutputByteChannel out) throws IOException {
		// The channel is closed when the block ends, after the last link message.
		try (BufferedChecksumChannel checksumChannel = header.writeWithHash(out)) {
			groupInfo.writeMsgWithMD(header, checksumChannel);
			
			attInfo.writeMsgWithMD(header, checksumChannel);
			for (AttributeMsgV3 msg : attributes.values()) {
				msg.writeMsgWithMD(header, checksumChannel);
			}

			linkInfo.writeMsgWithMD(header, checksumChannel);
			for (LinkMsg linkMsg : linkMessages.values()) {
				linkMsg.writeMsgWithMD(header, checksumChannel);
			}
		}
	}

	public static Group tableRootGroup(Map<String, DataSet> datasets, int rows, int columns,
	                                   Map<String, Pair<Class<?>, Object>> additionalAttributes) {
		Group root = new Group();

		for (Map.Entry<String, DataSet> dataset : datasets.entrySet()) {
			LinkMsg hardLink = LinkMsg.createLink(dataset.getKey());
			// Links are keyed by dataset name so setChildAddress can find them once addresses are
			// known.
			root.linkMessages.put(dataset.getKey(), hardLink);
		}
		root.linkInfo = LinkInfo.getCompactIndexedAndTracked(datasets.size());

		// rows and columns go in first; an extra attribute with the same key replaces the value
		// but keeps that earlier position.
		root.attributes.put("rows", AttributeMsgV3.getAttribute("rows", rows));
		root.attributes.put("columns", AttributeMsgV3.getAttribute("columns", columns));
		if (additionalAttributes != null) {
			for (Map.Entry<String, Pair<Class<?>, Object>> entry : additionalAttributes.entrySet()) {
				String key = entry.getKey();
				Pair<Class<?>, Object> value = entry.getValue();
				root.attributes.put(key, AttributeMsgV3.getAttributeForClass(key, value.getLeft(), value.getRight()));
			}
		}
		root.attInfo = new AttributeInfo();
		// Set after all attributes are added so it reflects the final count.
		root.attInfo.setMaxIndex(root.attributes.size());
		return root;
	}
}
