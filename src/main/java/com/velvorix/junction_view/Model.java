/*
 * Holds the junction view state shared with MapRenderer and the controller, namely the display
 * flag and node coordinates, and resolves JV and SaR file names to files on disk. The constructor
 * fetches the junction view layer by table name, whose root directory setting drives
 * findJvOrSarFilesOfAllAspectRatios. The lookup query is prepared lazily on first use, reused for
 * later calls and closed in finalize.
 */
package com.velvorix.junction_view;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderJunctionView;
import com.velvorix.rdf_psf_lite.map_object.JV_SignAsRealMapDisplayObject;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Model {
    Map map;
    Controller controller;

    boolean showJunction;
    /**
     * Integer.MAX_VALUE marks that no node position is set yet; MapRenderer draws nothing while it
     * holds.
     */
    double jvNodeLat = Integer.MAX_VALUE;
    double jvNodeLon;

    Properties userSessionState;

    private PreparedStatement pstmt;

    LayerTileLoaderJunctionView junctionViewLayer;
    JV_SignAsRealMapDisplayObject currentJvSarMapObject;

    public Model(Controller controller, Properties userSessionState, Map map) throws Exception {
        this.controller = controller;
        this.userSessionState = userSessionState;
        this.map = map;

        // The cast throws ClassCastException if the layer for that table is of another type.
        junctionViewLayer = (LayerTileLoaderJunctionView)map.layers.getLayerByTableName("RDFPL_JUNCTION_VIEW");

    }
    public Map getMap(){
        return map;
    }
    /**
     * Each database row is tried under every root directory, so roots "a;b" with one row "x.png"
     * present in both yield two paths.
     */
    public List<String> findJvOrSarFilesOfAllAspectRatios(String fileName) throws Exception {
	String fileRootDirsStr = junctionViewLayer.getFileRootDir();
        if (fileRootDirsStr == null || fileRootDirsStr.isEmpty()) {
            throw new Exception("No file path defined for JV and SaR");
        }
        // Several root directories are given as one semicolon-separated string.
        String[] fileRootDirs = fileRootDirsStr.split(";");
        if (pstmt == null) {
            pstmt = map.prepareForAnyDB("select FILE_PATH from RDFPL_JVSAR_FILES where FILE_NAME = ?");
        }
        // The name is trimmed and upper-cased before matching, so " abc.png " is looked up as
        // "ABC.PNG".
        pstmt.setString(1, fileName.trim().toUpperCase());
        try (ResultSet resultSet = pstmt.executeQuery()) {
            List<String> filepaths = new ArrayList<String>();
            while (resultSet.next()) {
                for (String rootDir : fileRootDirs) {
                    File theFile = new File(rootDir + '/' + resultSet.getString(1));
                    if (theFile.exists()) {
                        filepaths.add(theFile.getAbsolutePath());
                    }
                }
            }
            return filepaths;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (pstmt != null) {
            try {
                pstmt.close();
            } catch (Throwable exc) {
                // Close failures are only logged, so super.finalize still runs.
                controller.log.error("Problems occurred while closing prepared statement for EJV", exc);
            }
        }
        super.finalize();
    }

}
