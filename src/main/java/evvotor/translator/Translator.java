/*
 * Wraps HTTP GET requests to a translation script link. The four-argument constructor performs one
 * translation and stores the raw response body. The single-argument constructor tests a link by
 * translating a fixed Russian phrase into English and comparing the result with an expected
 * string. Each instance runs only one constructor, so the field the other would set keeps its
 * default.
 */
package evvotor.translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Translator {
    private boolean isWorks;
    private String translation;
    public Translator(String langFrom, String word, String langTo, String link) throws IOException {
        translation = translate(langFrom, word, langTo, link);
    }
    public boolean isWorks() {
        return isWorks;
    }
    public Translator(String linkToCheck){
        isWorks = check(linkToCheck);
    }
    public String getTranslation() {
        return translation;
    }
    private String translate(String langFrom, String word, String langTo, String link) throws IOException {
        StringBuilder response = new StringBuilder();
        // Only the text is URL-encoded; target and source are appended as given, for example
        // link?q=guten+tag&target=en&source=de.
        URL url = new URL(link + "?q=" + URLEncoder.encode(word, "UTF-8") + "&target=" + langTo + "&source=" + langFrom);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Reads with the platform default charset and joins lines without newlines, so the whole
        // body becomes the translation.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            String inputLine;
            while (null != (inputLine = in.readLine())) {
                response.append(inputLine);
            }
        }
        return response.toString();
    }
    public boolean check(String link) {
        boolean isWorks = true;
        try {
            // Requires an exact match. A mismatch is thrown as MalformedURLException only to reach
            // the false branch.
            if (!new Translator("ru", "с днем стула!", "en", link).getTranslation().equals("happy chair day!")) {
                throw new MalformedURLException();
            }
        }catch (MalformedURLException e) {
            isWorks = false;
        } catch (IOException e) {
            e.printStackTrace();
            isWorks = false;
        }
        return isWorks;
    }
}
