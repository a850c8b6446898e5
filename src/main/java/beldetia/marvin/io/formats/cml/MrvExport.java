package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import javax.xml.stream.XMLStreamException;

/**
 * Marvin document (MRV) export: the CML of each molecule wrapped in an MDocument and an
 * MChemicalStruct element, with the global GUI properties in the MHead element.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {
    private MPropertyContainer globalGUIProperties;
    private boolean inDocument;

    public MrvExport() throws MolExportException {
        theFormat = "mrv";
    }

    /** Sets the GUI properties written to the header. */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        globalGUIProperties = props;
    }

    @Override
    protected void appendCMLHeader() throws XMLStreamException {
        xmlStreamWriter.writeStartElement("cml");
        xmlStreamWriter.writeAttribute("xmlns", "http://www.beldetia.com");
        if (globalGUIProperties != null && globalGUIProperties.size() > 0) {
            xmlStreamWriter.writeStartElement(MHEAD);
            xmlStreamWriter.writeStartElement(MARVIN_GUI);
            for (String key : globalGUIProperties.getKeys()) {
                MProp p = globalGUIProperties.get(key);
                xmlStreamWriter.writeEmptyElement(MPROP);
                xmlStreamWriter.writeAttribute("name", key);
                xmlStreamWriter.writeAttribute("dataType", "xsd:ENTITY");
                xmlStreamWriter.writeAttribute("value", "MProp:" + p.getPropType() + ":"
                        + MPropHandler.convertToString(p, theFormat));
            }
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeEndElement();
        }
    }

    @Override
    protected void appendMolecule(Molecule mol) throws MolExportException {
        if (inDocument) {
            super.appendMolecule(mol);
            return;
        }
        inDocument = true;
        try {
            xmlStreamWriter.writeStartElement(MDOCUMENT);
            xmlStreamWriter.writeStartElement(MCHEMICALSTRUCT);
            super.appendMolecule(mol);
            xmlStreamWriter.writeEndElement();
            xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        } finally {
            inDocument = false;
        }
    }
}
