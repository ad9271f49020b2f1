/*
 * Tests a program that splits a GML FeatureCollection into numbered files holding a fixed count of
 * featureMember elements each. Each test writes input into a fresh temporary directory, runs the
 * program's main method, and parses every output file back. The parse checks that member order,
 * ids, names and xlink references survive the split. Error cases run the program in a separate
 * JVM, and the tests also cover the helpers that derive output names from the input path.
 */
package nl.alrovo.nhi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class FeatureCollectionSplitterTest {
	private static final String GML = "http://www.opengis.net/gml";
	private static final String NHI = "http://www.nhi.nu/gml";
	private static final String XLINK = "http://www.w3.org/1999/xlink";

	@TempDir
	Path tempDir;

	/**
	 * Leaves the "out" directory to the program, so any test that later lists it relies on the
	 * program having created it.
	 */
	private File split(String body, int memberCount) throws Exception {
		Path input = tempDir.resolve("wells.gml");
		Files.writeString(input, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
		File outputDir = tempDir.resolve("out").toFile();
		FeatureCollectionSplitter.main(
				new String[] { input.toString(), outputDir.getPath(), String.valueOf(memberCount) });
		return outputDir;
	}

	// Runs the program in a JVM of its own, as it exits with an error status.
	private static String runFailing(String... args) throws Exception {
		// Starts the running JVM's own java executable, with the splitter class's code-source
		// location (a directory or jar) as the classpath.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Path.of(FeatureCollectionSplitter.class.getProtectionDomain().getCodeSource().getLocation().toURI())
						.toString(),
				FeatureCollectionSplitter.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets the returned text contain the error message, however the
		// program prints it.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			// If the process is still running after 20 seconds, the assertion fails, and the
			// finally block kills it either way.
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "still running");
			assertEquals(255, process.exitValue());
			// The bytes are decoded with the platform default charset.
			return new String(process.getInputStream().readAllBytes());
		} finally {
			process.destroyForcibly();
		}
	}

	/**
	 * Member i gets gml:id and fid "wi" and links to "#w(i-1)", so collection(2) gives w1 linking
	 * to #w0 and w2 linking to #w1. The first link points at no member.
	 */
	private static String collection(int members) {
		StringBuilder sb = new StringBuilder("<gml:FeatureCollection xmlns:gml=\"" + GML + "\" xmlns:nhi=\"" + NHI
				+ "\" xmlns:xlink=\"" + XLINK + "\">\n");
		for (int i = 1; i <= members; i++) {
			sb.append(String.format("\t<gml:featureMember><nhi:Well gml:id=\"w%d\" fid=\"w%d\"><nhi:name>Well %d</nhi:name>"
					+ "<nhi:link xlink:href=\"#w%d\"/></nhi:Well></gml:featureMember>%n", i, i, i, i - 1));
		}
		return sb.append("</gml:FeatureCollection>\n").toString();
	}

	/**
	 * Namespace awareness is required here, because without it getNamespaceURI and getLocalName
	 * return null for these elements.
	 */
	private static List<String> fids(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(file);
		assertEquals(GML, doc.getDocumentElement().getNamespaceURI());
		assertEquals("FeatureCollection", doc.getDocumentElement().getLocalName());
		List<String> fids = new ArrayList<>();
		NodeList wells = doc.getElementsByTagNameNS(NHI, "Well");
		for (int i = 0; i < wells.getLength(); i++) {
			Element well = (Element) wells.item(i);
			assertEquals("featureMember", well.getParentNode().getLocalName());
			String fid = well.getAttribute("fid");
			// The number after "w" drives the expected values: fid "w3" gives n=3, name "Well 3"
			// and href "#w2".
			int n = Integer.parseInt(fid.substring(1));
			assertEquals(fid, well.getAttributeNS(GML, "id"));
			assertEquals("Well " + n, well.getElementsByTagNameNS(NHI, "name").item(0).getTextContent());
			assertEquals("#w" + (n - 1),
					((Element) well.getElementsByTagNameNS(NHI, "link").item(0)).getAttributeNS(XLINK, "href"));
			fids.add(fid);
		}
		return fids;
	}

	@Test
	void splitsMembersInOrderIntoFilesOfCount() throws Exception {
		File out = split(collection(5), 2);

		// With 5 members in files of 2, the members fill ceil(5/2) = 3 files, numbered from 0, and
		// the last file holds the single remaining member.
		assertEquals(3, out.list().length);
		assertEquals(List.of("w1", "w2"), fids(new File(out, "wells_0.gml")));
		assertEquals(List.of("w3", "w4"), fids(new File(out, "wells_1.gml")));
		assertEquals(List.of("w5"), fids(new File(out, "wells_2.gml")));
	}

	@Test
	void exactDivisionLeavesNoEmptyTrailingFile() throws Exception {
		File out = split(collection(4), 2);

		assertEquals(Set.of("wells_0.gml", "wells_1.gml"), Set.of(out.list()));
	}

	@Test
	void inputWithoutMembersWritesNoFile() throws Exception {
		// File.list returns null for a missing directory, so this also requires the output
		// directory to exist even when no file is written.
		assertEquals(0, split(collection(0), 2).list().length);
	}

	@Test
	void countBelowOneOrUnreadableInputEndsWithErrorStatus() throws Exception {
		Path input = tempDir.resolve("wells.gml");
		Files.writeString(input, collection(2));
		File out = tempDir.resolve("out").toFile();
		assertTrue(runFailing(input.toString(), out.getPath(), "0")
				.startsWith("Number of members per file 0 is less than 1!"));
		assertEquals(0, out.list().length);

		// The root here is gml:Other rather than gml:FeatureCollection, and the test expects this
		// to fail.
		Files.writeString(input, "<gml:Other xmlns:gml=\"" + GML + "\"><gml:featureMember/></gml:Other>");
		assertTrue(runFailing(input.toString(), out.getPath(), "2").contains("Error splitting file: "));
		assertEquals(0, out.list().length);
	}

	@Test
	void pathHelpersNameOutputFiles() {
		// Only the last dot of the file name starts the extension, so "a.b.gml" splits into "a.b"
		// and "gml".
		assertEquals("a.b", FeatureCollectionSplitter.getNameWithoutExt("/data/a.b.gml"));
		assertEquals("gml", FeatureCollectionSplitter.getFileExt("/data/a.b.gml"));
		assertEquals("wells", FeatureCollectionSplitter.getNameWithoutExt("C:\\data\\wells.gml"));
		assertEquals("wells", FeatureCollectionSplitter.getNameWithoutExt("C:wells.gml"));
		assertEquals("wells", FeatureCollectionSplitter.getNameWithoutExt("wells.gml"));
		assertEquals("gml", FeatureCollectionSplitter.getFileExt("wells.gml"));
		// A dot in a directory name is not read as an extension, and backslash and a drive colon
		// both count as separators.
		assertEquals("wells", FeatureCollectionSplitter.getNameWithoutExt("/data.d/wells"));
		assertEquals("", FeatureCollectionSplitter.getFileExt("/data.d/wells"));
		assertEquals("", FeatureCollectionSplitter.getFileExt("C:\\data.d\\wells"));
		assertNull(FeatureCollectionSplitter.getNameWithoutExt(null));
	}
}
