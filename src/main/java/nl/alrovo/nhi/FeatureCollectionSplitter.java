/*
 * Splits a GML FeatureCollection XML file into several smaller FeatureCollection files, each
 * holding at most a given number of featureMember elements. main checks the three arguments, then
 * runSplitter streams the input with StAX. readTillFirstMember places the reader on the first
 * member, and addFeatureMember copies one member and leaves the reader on the following tag.
 * openWriter and closeWriter wrap each output file in a new FeatureCollection root with fixed
 * namespace declarations. Output names join the input's base name, a zero-based counter and the
 * input's extension.
 */
package nl.alrovo.nhi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FeatureCollectionSplitter {
	public static void main(String[] args) throws NumberFormatException {
		if (args.length != 3) {
			System.out.println("Usage : FeatureCollectionSplitter [input file] [output dir] [nr members/file]");
			System.exit(-1);
		}

		File inputFile = new File(args[0]);
		if (!inputFile.exists()) {
			System.out.printf("Input file %s does not exist!%n", inputFile.getAbsoluteFile());
			System.exit(-1);
		}

		File outputDir = new File(args[1]);
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			System.out.printf("Output directory %s could not be created!%n", outputDir.getAbsoluteFile());
			System.exit(-1);
		}

		// A non-numeric argument makes parseInt throw NumberFormatException, which is not caught
		// and ends the program.
		int memberCount = Integer.parseInt(args[2]);
		if (memberCount < 1) {
			System.out.printf("Number of members per file %d is less than 1!%n", memberCount);
			System.exit(-1);
		}

		System.out.printf("Start splitting file with args: %s, %s, %s%n", inputFile.getAbsolutePath(),
				outputDir.getAbsolutePath(), memberCount);
		runSplitter(inputFile, outputDir, memberCount);
	}

	private static void runSplitter(File inputFile, File outputDir, int memberCount) {
		// Try-with-resources closes the input stream on every path; any exception inside is
		// printed and the process exits with -1.
		try (FileInputStream fileInputStream = new FileInputStream(inputFile);) {
			XMLStreamReader reader = createStreamReader(fileInputStream);

			// goto first member
			if (!readTillFirstMember(reader)) {
				System.out.println("No featureMembers found.");
				return;
			}

			int currentMember = 0;
			String fileName = getNameWithoutExt(inputFile.getAbsolutePath());
			String fileExt = getFileExt(inputFile.getAbsolutePath());

			XMLStreamWriter writer = null;
			int fileCounter = 0;
			// The loop relies on addFeatureMember leaving the reader on the next tag; after the
			// last member that tag is the FeatureCollection end element, which ends the loop.
			while (reader.getEventType() == XMLStreamConstants.START_ELEMENT
					&& "featureMember".equals(reader.getLocalName())) {

				if (writer == null) {
					writer = openWriter(outputDir, fileName, fileExt, fileCounter);
				}

				// The else branch reads no input, so the same member is copied on the next pass
				// into a newly opened file. With memberCount 2 and 5 members, files _0 and _1 get
				// 2 members each and _2 gets 1.
				if (currentMember < memberCount) {
					addFeatureMember(reader, writer);
					++currentMember;
				} else {
					// close current writer and create a new
					closeWriter(writer);
					writer = null;
					currentMember = 0;
					++fileCounter;
				}
			}

			// Closes the last file, which may hold fewer than memberCount members.
			if (writer != null) {
				closeWriter(writer);
			}

		}

		catch (Exception e) {
			System.out.printf("Error splitting file: %s%n", e.getMessage());
			System.exit(-1);
		}
	}

	private static XMLStreamReader createStreamReader(FileInputStream fileInputStream) throws XMLStreamException {
		XMLInputFactory xif = XMLInputFactory.newInstance();
		return xif.createXMLStreamReader(fileInputStream, "UTF-8");
	}

	private static void addFeatureMember(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException {
		// Throws XMLStreamException unless the reader is on a featureMember start element.
		reader.require(XMLStreamConstants.START_ELEMENT, null, "featureMember");
		// add this node to writer
		writer.writeStartElement("gml", "featureMember", "");

		while (reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				// The namespace URI is left empty and only the prefix is copied, so prefixes
				// depend on the declarations that openWriter writes on the root.
				writer.writeStartElement(reader.getName().getPrefix(), reader.getLocalName(), "");
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					writer.writeAttribute(reader.getAttributePrefix(i), "", reader.getAttributeLocalName(i),
							reader.getAttributeValue(i));
				}
				break;

			// Nested end elements only close their element; the featureMember end returns after
			// moving the reader to the next tag.
			case XMLStreamConstants.END_ELEMENT:
				writer.writeEndElement();
				if ("featureMember".equals(reader.getLocalName())) {
					// goto the next start element
					reader.nextTag();
					return;
				}
				break;

			// Only element, text and attribute events are copied; other events, such as comments
			// or CDATA, are skipped.
			case XMLStreamConstants.CHARACTERS:
				writer.writeCharacters(reader.getText());
				break;

			case XMLStreamConstants.ATTRIBUTE:
				writer.writeAttribute(reader.getLocalName(), reader.getText());
				break;
			}
		}
	}

	/**
	 * writeEndDocument closes the FeatureCollection root left open by openWriter, before the
	 * writer is closed.
	 */
	private static void closeWriter(XMLStreamWriter writer) throws XMLStreamException {
		// close the open XML elements
		writer.writeEndDocument();
		// close writer
		writer.close();
	}

	/**
	 * For input /data/nhi.gml and fileCounter 3, the file is nhi_3.gml inside outputDir. Each file
	 * gets its own 64 MiB output buffer.
	 */
	private static XMLStreamWriter openWriter(File outputDir, String fileName, String fileExt, int fileCounter)
			throws XMLStreamException, FileNotFoundException {
		// create writer
		File outputFile = new File(outputDir, String.format("%s_%d.%s", fileName, fileCounter, fileExt));
		XMLStreamWriter writer = createStreamWriter(
				new BufferedOutputStream(new FileOutputStream(outputFile), 64 * 1024 * 1024));

		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("gml", "FeatureCollection", "");
		writer.writeAttribute("xmlns:gml", "http://www.opengis.net/gml");
		writer.writeAttribute("xmlns:nhi", "http://www.nhi.nu/gml");
		writer.writeAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", "http://www.nhi.nu/gml nhiFeatureTypes.xsd");

		return writer;
	}

	private static XMLStreamWriter createStreamWriter(OutputStream outputStream) throws XMLStreamException {
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		return xof.createXMLStreamWriter(outputStream, "UTF-8");
	}

	/**
	 * nextTag skips whitespace and fails on other text. Returns false if the document ends before
	 * any featureMember start element.
	 */
	private static boolean readTillFirstMember(XMLStreamReader reader) throws XMLStreamException {
		reader.require(XMLStreamConstants.START_DOCUMENT, null, null);
		// goto FeatureCollection element
		reader.nextTag();
		reader.require(XMLStreamConstants.START_ELEMENT, null, "FeatureCollection");

		// goto first featureMember or endElement
		reader.nextTag();
		// goto featureMember
		while (reader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
			if (reader.getEventType() == XMLStreamConstants.START_ELEMENT
					&& "featureMember".equals(reader.getLocalName())) {
				return true;
			}
			reader.next();
		}

		return false;
	}

	/**
	 * Utility method to get file name without extension.
	 *
	 * @param path the file path
	 * @return file name
	 */
	public static String getNameWithoutExt(String path) {
		// Scans backwards and stops at the first '/', '\\' or ':'. Only the last dot sets the end,
		// so "/a/b.tar.gz" gives "b.tar". Without a separator the whole path up to that dot is
		// returned.
		if (path != null) {
			int end = path.length();
			for (int i = path.length() - 1; i >= 0; i--) {
				char ch = path.charAt(i);
				if (ch == '/') {
					return path.substring(i + 1, end);
				} else if (ch == '\\') {
					return path.substring(i + 1, end);
				} else if (ch == ':') {
					return path.substring(i + 1, end);
				} else if (ch == '.') {
					if (end == path.length()) {
						end = i;
					}
				}
			}

			return path.substring(0, end);
		}
		return null;
	}

	/**
	 * Utility method to get the file extension
	 *
	 * @param path the file path
	 * @return the file extension
	 */
	public static String getFileExt(String path) {
		// Returns the text after the last dot, so "/a/b.tar.gz" gives "gz". A separator reached
		// before any dot gives "", so "/a.b/c" has no extension.
		for (int i = path.length() - 1; i >= 0; i--) {
			char ch = path.charAt(i);
			if (ch == '/') {
				return "";
			} else if (ch == '\\') {
				return "";
			} else if (ch == '.') {
				return path.substring(i + 1);
			}
		}

		return "";
	}

}
