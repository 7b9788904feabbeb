/*
 * Builds a one-page A4 ticket PDF for one visitor of an event and writes it to the shared
 * preview.pdf path. createPdf loads the event and visitor by id into fields, then lays out a
 * two-column table whose rows repeat the same content side by side: upper-cased name, surname and
 * company, then a QR code of the event id and visitor id joined by "#". A full-width help image
 * for the event follows, and the table is added to the document before it is closed.
 */
package es.lanranor.iknsponsors.utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import es.lanranor.iknsponsors.model.ManagedEvent;
import es.lanranor.iknsponsors.model.ManagedVisitor;
import es.lanranor.iknsponsors.sqlite.ManagedEventsDatabaseHandler;
import es.lanranor.iknsponsors.sqlite.ManagedVisitorsDatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TicketPDF {

    /**
     * Sizes are in PDF points; an A4 page is 595 by 842.
     */
    int widthA4 = 595;
    int heightA4 = 842;
    int marginX = 6;
    int marginY = 8;

    /**
     * printableWidth is 595 - 12 = 583 and printableHeight is 842 - 16 = 826.
     */
    int printableWidth = widthA4 - (marginX*2);
    int printableHeight = heightA4 - (marginY*2);

    /**
     * With integer division ticketWidth is 583 / 2 = 291 and ticketHeight is 826 / 4 + 42 = 206 +
     * 42 = 248, so the rows below are 49.6 (name), 34.72 (surname), 54.56 (company) and 99.2 (QR)
     * points tall.
     */
    int ticketWidth = printableWidth / 2;
    int ticketHeight = (printableHeight/4)+42;

    /**
     * Set at the start of createPdf and read while the table is built.
     */
    ManagedEvent selectedEvent;
    ManagedVisitor selectedVisitor;

    public void createPdf(String eventId, String visitorId) throws IOException, DocumentException {

        this.selectedEvent = new ManagedEventsDatabaseHandler().getManagedEvent(eventId);
        this.selectedVisitor = new ManagedVisitorsDatabaseHandler().getManagedVisitor(visitorId);

        // Makes sure the pdfs folder exists before the stream below opens the file.
        new File(FileUtils.getPDFPath()).getParentFile().mkdirs();

        Font nameFont = new Font(Font.FontFamily.TIMES_ROMAN, 25);
        nameFont.setStyle(Font.BOLD);
        Font surnameFont = new Font(Font.FontFamily.TIMES_ROMAN, 16);
        surnameFont.setStyle(Font.BOLD);
        Font companyFont = new Font(Font.FontFamily.TIMES_ROMAN, 25);
        companyFont.setStyle(Font.BOLD);

        // Zero page margins leave placement to the table's own widths and the help image size.
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);
        // Opening the stream truncates any earlier preview.pdf.
        FileOutputStream outputStream = new FileOutputStream(FileUtils.getPDFPath());
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        // The file is closed on every path, also when the PDF can't be finished
        try {
            document.open();

            // Create table with 2 columns
            PdfPTable table = new PdfPTable(2);
            // Two columns of 291 give a locked table width of 582 points.
            table.setTotalWidth(new float[]{ ticketWidth, ticketWidth});
            table.setLockedWidth(true);
            writer.getDirectContent();

            // Name, repeated in both columns
            PdfPCell nameTopCell = new PdfPCell(new Phrase(selectedVisitor.name.toUpperCase(), nameFont));
            // Cells fill the table left to right, so adding each value twice puts one copy in each
            // column of the same row.
            nameTopCell.setFixedHeight((float) (ticketHeight * 0.2));
            nameTopCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            nameTopCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            nameTopCell.setBorder(0);
            table.addCell(nameTopCell);

            PdfPCell nameBottomCell = new PdfPCell(new Phrase(selectedVisitor.name.toUpperCase(), nameFont));
            nameBottomCell.setFixedHeight((float) (ticketHeight * 0.2));
            nameBottomCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            nameBottomCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            nameBottomCell.setBorder(0);
            table.addCell(nameBottomCell);

            PdfPCell surnameTopCell = new PdfPCell(new Phrase(selectedVisitor.surname.toUpperCase(), surnameFont));
            surnameTopCell.setFixedHeight((float) (ticketHeight * 0.14));
            surnameTopCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            surnameTopCell.setVerticalAlignment(Element.ALIGN_TOP);
            surnameTopCell.setBorder(0);
            table.addCell(surnameTopCell);

            PdfPCell surnameBottomCell = new PdfPCell(new Phrase(selectedVisitor.surname.toUpperCase(), surnameFont));
            surnameBottomCell.setFixedHeight((float) (ticketHeight * 0.14));
            surnameBottomCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            surnameBottomCell.setVerticalAlignment(Element.ALIGN_TOP);
            surnameBottomCell.setBorder(0);
            table.addCell(surnameBottomCell);

            PdfPCell companyTopCell = new PdfPCell(new Phrase(selectedVisitor.company.toUpperCase(), companyFont));
            companyTopCell.setFixedHeight((float) (ticketHeight * 0.22));
            companyTopCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            companyTopCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            companyTopCell.setBorder(0);
            table.addCell(companyTopCell);

            PdfPCell companyBottomCell = new PdfPCell(new Phrase(selectedVisitor.company.toUpperCase(), companyFont));
            companyBottomCell.setFixedHeight((float) (ticketHeight * 0.22));
            companyBottomCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            companyBottomCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            companyBottomCell.setBorder(0);
            table.addCell(companyBottomCell);

            // QR code
            BarcodeQRCode qrCode = new BarcodeQRCode(selectedEvent.id+"#"+visitorId, 300, 300, null);
            // The QR content is the event id, "#", and the visitor id at a requested 300x300 size;
            // the true flag on each cell fits the image into that cell.
            Image qrCodeImage = qrCode.getImage();
            PdfPCell qrCell = new PdfPCell(qrCodeImage, true);
            qrCell.setBorder(0);
            qrCell.setFixedHeight((float) (ticketHeight * 0.4));
            qrCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            qrCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            qrCell.setPaddingTop(marginY);
            qrCell.setPaddingBottom(marginY);
            table.addCell(qrCell);


            // The same image object serves the right column too.
            PdfPCell qrCellRight = new PdfPCell(qrCodeImage, true);
            qrCellRight.setBorder(0);
            qrCellRight.setFixedHeight((float) (ticketHeight * 0.4));
            qrCellRight.setHorizontalAlignment(Element.ALIGN_CENTER);
            qrCellRight.setVerticalAlignment(Element.ALIGN_MIDDLE);
            qrCellRight.setPaddingTop(marginY);
            qrCellRight.setPaddingBottom(marginY);
            table.addCell(qrCellRight);

            if(this.selectedEvent != null) {
                String helpImageName = this.selectedEvent.id + "_help.jpg";

                // The help image is expected at images/<event id>_help.jpg and loaded by file URL;
                // if it can't be read, the exception leaves createPdf once the finally block has
                // closed the stream.
                Image helpImage = Image.getInstance("file://" + FileUtils.getImagesDir() + helpImageName);
                // Scaled to fit within 583 by 496 points, twice the ticket height, keeping its
                // aspect ratio.
                helpImage.scaleToFit(printableWidth, ticketHeight*2);

                PdfPCell helpCell = new PdfPCell(helpImage, true);
                helpCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                // create cell with colspan 2
                helpCell.setColspan(2);
                // set cell border
                helpCell.setBorder(0);

                table.addCell(helpCell);
            }

            document.add(table);
            // Closing the document writes the finished PDF to the stream.
            document.close();
        } finally {
            outputStream.close();
        }
    }
}
