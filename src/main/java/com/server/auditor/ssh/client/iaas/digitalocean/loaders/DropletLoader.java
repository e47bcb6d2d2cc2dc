/*
 * Fetches droplets by following the API's pagination. Each page is requested with the bearer token
 * and parsed by Gson into DropletPage, its droplets are appended, and links.pages.next becomes the
 * next URL until it is absent. One failed page discards everything gathered so far.
 */
package com.server.auditor.ssh.client.iaas.digitalocean.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.iaas.digitalocean.models.Droplet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads all droplets of the account the API token belongs to, page by page, off the main thread.
 */
public class DropletLoader extends AsyncTaskLoader<List<Droplet>> {

    private final String token;

    /**
     * Gson mapping of one page of the list response. Fields missing from the JSON stay null, which
     * is why loadInBackground checks each one.
     */
    static class DropletPage {
        @SerializedName("droplets")
        List<Droplet> droplets;

        @SerializedName("links")
        Links links;
    }

    static class Links {
        @SerializedName("pages")
        Pages pages;
    }

    static class Pages {
        @SerializedName("next")
        String next;
    }

    public DropletLoader(Context context, String token) {
        super(context);
        this.token = token;
    }

    /** The DigitalOcean API; the system property "digitalocean.base.url" replaces it (tests: 127.0.0.1). */
    static String baseUrl() {
        return System.getProperty("digitalocean.base.url", "https://api.digitalocean.com/");
    }

    /**
     * Any answer but 200 (401 for a wrong token) or any failure yields null, not a partial list.
     */
    @Override
    public List<Droplet> loadInBackground() {
        List<Droplet> droplets = new ArrayList<>();
        // Asks for up to 200 droplets a page. If the server honours that, an account with 450
        // droplets takes three requests.
        String url = baseUrl() + "v2/droplets?per_page=200";
        try {
            while (url != null) {
                DropletPage page = loadPage(url);
                if (page == null) {
                    return null;
                }
                // A page without a droplets array adds nothing but still lets the loop follow its
                // next link.
                if (page.droplets != null) {
                    droplets.addAll(page.droplets);
                }
                // Missing links or pages end the loop as if this were the last page.
                url = page.links != null && page.links.pages != null ? page.links.pages.next : null;
            }
        } catch (IOException | JsonParseException e) {
            timber.log.Timber.e(e, "Could not list droplets");
            return null;
        }
        return droplets;
    }

    private DropletPage loadPage(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // The headers must be set before getResponseCode, which sends the request. A non-200
            // status returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return new Gson().fromJson(reader, DropletPage.class);
            }
        } finally {
            // Runs after the early return, a successful parse or a thrown exception alike, so each
            // page's connection is released.
            connection.disconnect();
        }
    }
}
