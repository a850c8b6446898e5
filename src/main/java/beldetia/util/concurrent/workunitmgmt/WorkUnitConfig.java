package beldetia.util.concurrent.workunitmgmt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Configuration of the work unit manager (currently only the thread pools)
 * 
 *
 */
public class WorkUnitConfig {
	private static Logger logger = Logger.getLogger(WorkUnitConfig.class.getName());

	private String name;
	private int threadCount;

	/**
	 * Reads and parses configuration from specified file. The name of the file is taken from the system property
	 * "beldetia.threadman.configfile".
	 * 
	 * @return assignments based on the configuration file or null, if the property is not specified, or cannot read
	 *         configuration file
	 * @throws Exception
	 *             on the anticipated occasions of configuration anomalies
	 */
	public static ConcurrentHashMap<String, WorkUnitConfig> getWorkUnitConfigs() throws Exception {
		// An unset property means no configuration and a null result, not an empty map.
		String tmConfigFilePath = System.getProperty("beldetia.threadman.configfile");
		if (tmConfigFilePath == null) {
			return null;
		}
		ConcurrentHashMap<String, WorkUnitConfig> assignments = new ConcurrentHashMap<String, WorkUnitConfig>();
		try {
			FileInputStream finstream = new FileInputStream(tmConfigFilePath);
			try {
				// Get the document representing the XML document
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(finstream);

				// Get the root element of the document
				Element root = doc.getDocumentElement();

				// Get the descendant elements (pools and assignments)
				NodeList poolNodes = root.getElementsByTagName("workunittype");
				// Pools are parsed before assignments because each assignment must refer to a pool
				// that already exists.
				List<WorkUnitConfig> poolCfgList = parseWorkUnitConfigs(poolNodes);

				NodeList assignmentNodes = root.getElementsByTagName("assignment");
				parseAssignments(assignments, assignmentNodes, poolCfgList);
				return assignments;
			} finally {
				// The stream is closed on every path, including parse errors that escape as
				// exceptions.
				finstream.close();
			}
		} catch (IOException ioException) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Problem reading config file", ioException);
			}
			return null;
		}
	}

	private static List<WorkUnitConfig> parseWorkUnitConfigs(NodeList poolNodes) {
		List<WorkUnitConfig> conflist = new ArrayList<WorkUnitConfig>();
		for (int ix = 0; ix < poolNodes.getLength(); ix++) {
			Element element = (Element) poolNodes.item(ix);

			String name = element.getAttribute("name");
			String threadCount = element.getAttribute("threadCount");
			WorkUnitConfig tpc = new WorkUnitConfig();
			tpc.name = name;
			// A missing attribute gives an empty string, so parseInt throws NumberFormatException,
			// which is not caught here.
			tpc.threadCount = Integer.parseInt(threadCount);
			conflist.add(tpc);
		}
		return conflist;
	}

	private static void parseAssignments(ConcurrentHashMap<String, WorkUnitConfig> assignments, NodeList assignmentNodes,
			List<WorkUnitConfig> poolCfgList) {
		for (int ix = 0; ix < assignmentNodes.getLength(); ix++) {
			Element element = (Element) assignmentNodes.item(ix);
			String className = element.getAttribute("class");
			String poolName = element.getAttribute("workunittype");
			WorkUnitConfig cfg = getWorkUnitConfig(poolName, poolCfgList);
			if (cfg == null) {
				throw new IllegalArgumentException("No such pool configured: " + poolName);
			}
			// A class listed twice keeps its last assignment.
			assignments.put(className, cfg);
		}
	}

	private static WorkUnitConfig getWorkUnitConfig(String name, List<WorkUnitConfig> poolCfgList) {
		for (Iterator<WorkUnitConfig> iter = poolCfgList.iterator(); iter.hasNext();) {
			WorkUnitConfig cfg = iter.next();
			// With duplicate pool names the first one in the file wins.
			if (cfg.name.equals(name)) {
				return cfg;
			}
		}
		return null;
	}

	/**
	 * @return name of the pool
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return number of threads in the pool
	 */
	public int getThreadCount() {
		return threadCount;
	}
}
