package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * Writes data objects to the first sheet of an Excel workbook (.xls), as {@link SSSource} reads
 * them. Each simple value is written as text to the cell named by its component's SS offset (such
 * as B3), further occurrences to the rows below it; components without an offset are skipped.
 */
public class SSSink extends Sink
{
    /**
     * @param object the object
     * @throws IOException if the workbook cannot be written
     */
    public void writeObject(ComplexDataObject object) throws IOException
    {
        checkInit();
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        for (int i = 0; i < object.getAttrDeclCount(); i++)
        {
            Attribute attr = object.getAttrDecl(i);
            setCell(sheet, attr, 0, object.getAttr(attr.getName()));
        }
        for (int i = 0; i < object.getElementDeclCount(); i++)
        {
            Element element = object.getElementDecl(i);
            for (int j = 0; j < object.getElementCount(element.getName()); j++)
            {
                setCell(sheet, element, j, object.getElement(element.getName(), j));
            }
        }
        workbook.write(getOutputStream());
        getOutputStream().flush();
    }

    /* Writes the formatted value to the component's cell moved down by the rows, if it has an offset. */
    private static void setCell(Sheet sheet, DataComponent component, int rows, Object value)
    {
        if (component.getSSOffset() != null && value != null)
        {
            CellReference ref = new CellReference(component.getSSOffset());
            Row row = sheet.getRow(ref.getRow() + rows);
            if (row == null)
            {
                row = sheet.createRow(ref.getRow() + rows);
            }
            row.createCell(ref.getCol()).setCellValue(component.formatObject(value));
        }
    }

    /** @return a new sink */
    public Object clone()
    {
        return new SSSink();
    }
}
