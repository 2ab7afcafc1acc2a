/*
 * Drives DemoAdminActions over HTTP: listing, paging, ordering, search, criteria search, display,
 * edit, duplicate, delete, save, export in four formats, import of uploaded text, CSV and Excel
 * files, and config and string reloads. Each test works in its own adminuserid range (100 to 102,
 * 110, 120, 130 to 134) and deletes its rows, so the tests do not see each other's rows. Pages are
 * compared on the text between the root layout's body tags.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;
import com.valbelix.core.security.AcxUserprofile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/** Admin pages, through the test site's subclass over the user profiles of ids 100 and more. */
public class AdminTest extends WebTest {

	private static int add(int userid, String profile) throws Exception {
		// Returns the generated id, read after persist inside the same transaction.
		return inTransaction(s -> {
			AcxUserprofile up = new AcxUserprofile();
			up.setAdminuserid(userid);
			up.setProfile(profile);
			s.persist(up);
			return up.getId();
		});
	}

	private static List<AcxUserprofile> rows(int from, int to) throws Exception {
		return inTransaction(s -> s.createQuery("select up from AcxUserprofile up where up.adminuserid between :from and :to order by up.adminuserid")
				.setInteger("from", from).setInteger("to", to).list());
	}

	/** The template shown inside the root layout. */
	private String page(String path) throws Exception {
		String body = get(path).body();
		// Six is the length of "<body>"; the template is the trimmed text between the tags.
		return body.substring(body.indexOf("<body>") + 6, body.indexOf("</body>")).trim();
	}

	@Test
	public void listSearchDisplayEditDuplicateAndDelete() throws Exception {
		int first = add(100, "alpha");
		int second = add(101, "beta");
		add(102, "gamma");
		// "list 3" is the total row count; only the first two rows fit on a page.
		assertEquals("list 3 alpha beta", page("/demo/admin/displayList.do"));
		assertEquals("list 3 gamma", page("/demo/admin/displayList/page/2.do"));
		assertEquals("list 3 gamma beta", page("/demo/admin/orderedList.do"));
		// a request's order is a property name, other text is left out of the query
		assertEquals("list 3 alpha beta", page("/demo/admin/sortedList.do?orderBy=bean.profile%20desc"));
		// %25 decodes to "%", so the like pattern bet% matches beta only.
		assertEquals("list 1 beta", page("/demo/admin/displayList.do?search=bet%25"));
		assertEquals("list 1 gamma", page("/demo/admin/criteria.do?s_profile=GAM&s_submit=1"));
		// No search parameter is sent; the criteria search of the previous request, kept for this
		// client, gives the same gamma.
		assertEquals("list 1 gamma", page("/demo/admin/criteria/reloadSearch/1.do"));
		assertEquals("item beta", page("/demo/admin/displayItem/id/" + second + ".do"));
		// Id 0 matches no row, so the page says "no item".
		assertEquals("no item", page("/demo/admin/displayItem/id/0.do"));
		// Beta is shown even with a search that would not list it, as anyItem drops the where
		// clause.
		assertEquals("item beta", page("/demo/admin/anyItem/id/" + second + ".do?search=bet%25"));
		assertEquals("edit alpha 100", page("/demo/admin/editItem/id/" + first + ".do"));
		assertEquals("edit", page("/demo/admin/newItem.do"));
		// The duplicate opens the edit page filled with the copied values, beta 101.
		assertEquals("edit beta 101", page("/demo/admin/duplicate/id/" + second + ".do"));
		HttpResponse<String> deleted = get("/demo/admin/deleteItems/items/" + first + "," + second + ".do");
		// After deleting, the client is sent back to the list with its search reloaded.
		assertTrue(deleted.headers().firstValue("Location").get().endsWith("/demo/admin/displayList/reloadSearch/1.do"));
		assertEquals(1, rows(100, 102).size());
		get("/demo/admin/deleteItem/id/" + rows(100, 102).get(0).getId() + ".do");
		assertEquals(0, rows(100, 102).size());
		// The last single delete removed gamma, so gamma is the recorded profile.
		assertEquals("gamma", session().getAttribute("deleteEx"));
	}

	@Test
	public void saveCreatesOrUpdates() throws Exception {
		get("/demo/admin/saveItem.do?f_adminuserid=110&f_profile=new");
		int id = rows(110, 110).get(0).getId();
		HttpResponse<String> saved = get("/demo/admin/saveItem.do?id=" + id + "&f_profile=changed");
		assertEquals(302, saved.statusCode());
		assertEquals("changed", rows(110, 110).get(0).getProfile());
		inTransaction(s -> s.createQuery("delete from AcxUserprofile up where up.adminuserid = 110").executeUpdate());
	}

	/** The exported file, downloaded from the redirect's URL, then taken away (files of the same second share a name). */
	private byte[] export(String query, String extension) throws Exception {
		add(120, "exported");
		try {
			// Two f_chkField values choose the columns adminuserid then profile, in that order.
			String location = get("/demo/admin/doExport.do?f_chkField=adminuserid&f_chkField=profile&" + query).headers().firstValue("Location").get();
			assertTrue(location, location.startsWith(base + "/export/AcxUserprofile_") && location.endsWith(extension));
			HttpResponse<byte[]> download = getBytes(location.substring(base.length()));
			assertEquals(200, download.statusCode());
			// Removed from the copied web root, so a second export in the same second cannot find
			// an old file under its name.
			Files.delete(Paths.get("target/test-webapp" + location.substring(base.length())));
			return download.body();
		} finally {
			inTransaction(s -> s.createQuery("delete from AcxUserprofile up where up.adminuserid = 120").executeUpdate());
		}
	}

	@Test
	public void exportChosenFieldsInEachFormat() throws Exception {
		// Header first, then one line per row, each value followed by the separator, the last one
		// too.
		assertEquals("adminuserid;profile;\n120;exported;\n", new String(export("f_exportType=csv", ".csv"), StandardCharsets.UTF_8));
		assertEquals("adminuserid\tprofile\t\n120\texported\t\n", new String(export("f_exportType=txt", ".txt"), StandardCharsets.UTF_8));
		// %7C decodes to "|", the separator asked for by type other; the file still ends in .txt.
		assertEquals("adminuserid|profile|\n120|exported|\n", new String(export("f_exportType=other&f_exportOtherType=%7C", ".txt"), StandardCharsets.UTF_8));
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(export("f_exportType=xls", ".xls")))) {
			// Row 0 is the header, so row 1 is the one data row; the number arrives as the text
			// "120".
			HSSFRow row = book.getSheetAt(0).getRow(1);
			assertEquals("120", row.getCell(0).getStringCellValue());
			assertEquals("exported", row.getCell(1).getStringCellValue());
		}
	}

	private void upload(String fileName, byte[] content) throws Exception {
		// A boundary unique to each call, so it cannot appear inside the file content.
		String boundary = "----wa" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The form carries f_importType=insert, then the file part with its name, which gives the
		// format.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f_importType\"\r\n\r\ninsert\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(base + "/demo/admin/doImport.do"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
		assertTrue(r.headers().firstValue("Location").get().endsWith("/demo/admin/displayList.do"));
	}

	@Test
	public void importUploadedTextCsvAndExcelFiles() throws Exception {
		upload("rows.txt", "adminuserid\tprofile\n130\ttxt\n".getBytes(StandardCharsets.UTF_8));
		// an empty field, and in the sheet an empty cell and a blank row, keep the values in their places
		upload("rows.csv", "adminuserid;id;profile\n131;;csv\n".getBytes(StandardCharsets.UTF_8));
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFRow head = book.createSheet().createRow(0);
		head.createCell(0).setCellValue("adminuserid");
		head.createCell(1).setCellValue("id");
		head.createCell(2).setCellValue("profile");
		// Rows 1 and 3 only: row 2 stays blank and each id cell stays empty, giving adminuserid
		// 132 with xls1 and 134 with xls3.
		for (int i = 1; i <= 3; i += 2) {
			HSSFRow row = book.getSheetAt(0).createRow(i);
			row.createCell(0).setCellValue(131 + i);
			row.createCell(2).setCellValue("xls" + i);
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		upload("rows.xls", xls.toByteArray());
		List<AcxUserprofile> rows = rows(130, 134);
		// Four rows in adminuserid order: 130 txt, 131 csv, 132 xls1, 134 xls3.
		assertEquals(4, rows.size());
		assertEquals("txt", rows.get(0).getProfile());
		assertEquals("csv", rows.get(1).getProfile());
		assertEquals("xls1", rows.get(2).getProfile());
		assertEquals("xls3", rows.get(3).getProfile());
		inTransaction(s -> s.createQuery("delete from AcxUserprofile up where up.adminuserid between 130 and 134").executeUpdate());
		assertEquals("2026-01-01 12:30:00", get("/demo/admin/importedDate.do?at=2026-01-01%2012:30:00").body());
	}

	@Test
	public void homeAndReloads() throws Exception {
		assertTrue(get("/demo/admin/home.do").body().contains("<title>Root</title>"));
		// The title is changed only in memory; reloadConfig reads the configuration again, so
		// "Root" comes back.
		config().setProperty("layout._title", "Changed");
		assertEquals("message Config reloaded", page("/demo/admin/reloadConfig.do"));
		assertEquals("Root", config().getProperty("layout._title"));
		assertEquals("message MLSS reloaded", page("/demo/admin/reloadMLSS.do"));
	}
}
