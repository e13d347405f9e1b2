package org.evmelin.fractest;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities for saving and loading files.
 * 
 */
public class Files {

    /********************************************************************
     *
     * Image and state loading methods.
     *
     ********************************************************************/

    
    /**
     * Get the aspect ratio of the given image file.  We will check that
     * it exists and is readable.
     * 
     * @param   file    The file to query.
     * @return          The aspect ratio of the file.
     * @throws  UserException   Something went wrong.  The text explains
     *                          the problem in user-facing terms.
     */
    public static double getAspectRatio(File file) throws UserException {
        // These checks come before any Image I/O call so the user sees a specific reason rather
        // than a generic read error.
        if (!file.exists())
            throw new UserException("file \"" + file.getPath()
                                                        + "\" does not exist");
        if (!file.isFile())
            throw new UserException("file \"" + file.getPath()
                                                    + "\" is not a regular file");
        if (!file.canRead())
            throw new UserException("file \"" + file.getPath()
                                                    + "\" is not readable");

        // Create an input stream.
        ImageInputStream istr;
        try {
            // This returns null, rather than throwing, when no installed stream provider can
            // handle a File. That case is handled just below.
            istr = ImageIO.createImageInputStream(file);
        } catch (IOException e) {
            throw new UserException("error creating reader for \"" + file.getPath() + "\": "
                    + e.getMessage(), e);
        }
        if (istr == null)
            throw new UserException("file \"" + file.getPath()
                                        + "\" is not a supported image format");
        
        ImageReader reader = null;
        try {
            // Find a suitable reader.
            Iterator<ImageReader> it = ImageIO.getImageReaders(istr);
            if (!it.hasNext())
                throw new UserException("file \"" + file.getPath() + "\": can't find a reader");
            
            // Read the aspect ratio.
            reader = it.next();
            reader.setInput(istr);
            // The aspect ratio is taken from the first image the reader allows. For the default
            // reader implementation this is width divided by height, so 1920 x 1080 gives about
            // 1.78.
            final int index = reader.getMinIndex();
            return reader.getAspectRatio(index);
        } catch (IOException e) {
            throw new UserException("error reading file \"" + file.getPath() + "\": "
                    + e.getMessage(), e);
        } finally {
            if (reader != null)
                reader.dispose();
            // Disposing the reader does not close its input, so the stream is closed separately. A
            // failure on close is ignored because the result has already been decided.
            try {
                istr.close();
            } catch (IOException e) {
                // Nothing more to do.
            }
        }
    }
    
    
    /**
     * Load a thumbnail of the given file, scaled to the standard
     * thumbnail size.
     * 
     * @param   file    The file to load.
     * @return          The thumbnail image created.
     */
    public static BufferedImage loadThumbnail(File file) throws UserException {
        if (!file.exists())
            throw new UserException("file \"" + file.getPath() + "\" does not exist");
        if (!file.isFile())
            throw new UserException("file \"" + file.getPath()
                                                        + "\" is not a regular file");
        if (!file.canRead())
            throw new UserException("file \"" + file.getPath() + "\" is not readable");

        try {
            // Load the image.
            final BufferedImage image = ImageIO.read(file);
            // ImageIO.read returns null, not an exception, when no reader recognises the content.
            if (image == null)
                throw new UserException("file \"" + file.getPath()
                                        + "\" is not a supported image format");
            // Thumbnails are always THUMB_WIDTH x THUMB_HEIGHT, which is 160 x 90 since 160 * 9 /
            // 16 = 90. The source aspect ratio is not kept, so a 1000 x 1000 image is squashed
            // into 160 x 90.
            return createThumbnail(image, THUMB_WIDTH, THUMB_HEIGHT);
        }
        catch (IOException e) {
            throw new UserException("unable to read image from " + file + ": " + e.getMessage(), e);
        }
    }


    /**
     * Load the view in a PNG file.  The view is returned in a ViewData object.
     * The error text explains the problem in user-facing terms.
     * 
     * @param   file            The PNG file to load.
     * @return                  The view loaded.
     * @throws  UserException   Something went wrong.  The text
     *                          explains the problem in user-facing terms.
     */
    public static ViewData loadView(File file) throws UserException {
        // This still checks and parses all metadata, including any comp state, but only the view
        // is returned.
        final StateData fileData = loadStateInternal(file);
        return fileData.view;
    }


    /**
     * Load the state of a calculation from a PNG file.  The state is
     * returned in a StateData object.  The error text explains
     * the problem in user-facing terms.
     * 
     * @param   file            The PNG file to load.
     * @return                  The computation state read.
     * @throws  UserException   Something went wrong.  The text
     *                          explains the problem in user-facing terms.
     */
    public static StateData loadState(File file) throws UserException {
        final StateData fileData = loadStateInternal(file);
        
        // The image is decoded only when the file carried comp state. For a view-only file the
        // image field stays null. This is a second full read of the file, separate from the
        // metadata pass.
        if (fileData.comp != null) {
            // Load the image.
            try {
                fileData.image = ImageIO.read(file);
            }
            catch (IOException e) {
                throw new UserException("unable to read image from " + file + ": " + e.getMessage(), e);
            }
        }

        // Return the file data.
        return fileData;
    }


    /**
     * Load the state of a calculation from a PNG file.  The view is
     * returned in a StateData object, but the computation state
     * comp may be null.
     * 
     * @param   file            The PNG file to load.
     * @return                  The computation state read.
     * @throws  UserException   Something went wrong.  The text
     *                          explains the problem in user-facing terms.
     */
    public static StateData loadStateInternal(File file) throws UserException {
        if (!file.exists())
            throw new UserException("File \"" + file.getPath() + "\" does not exist");
        if (!file.isFile())
            throw new UserException("File \"" + file.getPath() + "\" is not a regular file");
        if (!file.canRead())
            throw new UserException("File \"" + file.getPath() + "\" is not readable");

        String filename = file.getName();
        String suffix = "";
        final int dot = filename.lastIndexOf('.');
        // dot > 0 means a name that only starts with a dot, such as ".png", has no suffix. That
        // name ends up in the default branch.
        if (dot > 0)
            suffix = filename.substring(dot + 1);

        // Based on the file type, load the file data.
        switch (suffix) {
        // The match is case-sensitive and exact: "png" and "PNG" load, but "Png" or "pNg" fall to
        // the default and are rejected. Saving lowercases the suffix, so this differs from
        // validSaveSuffix.
        case "png":
        case "PNG":
            return extractPngMetadata(file);

        default:
            throw new UserException("Unsupported file type: " + file.getPath());
        }
    }


    /**
     * Extract metadata from the given PNG file.
     *
     * @param   file            The PNG file to load.
     * @return                  The view specified in the file.  The comp field
     *                          may be null.
     * @throws UserException    Something went wrong - the text explains the
     *                          problem in user-facing terms.
     */
    private static StateData extractPngMetadata(File file) throws UserException {
        // The stream is closed by try-with-resources on every path. This includes the
        // UserExceptions thrown inside.
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null)
                throw new UserException("Failed to create input stream: \"" + file.getPath() + "\"");
            
            // Create an reader to read the image data and meta-data.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                throw new UserException("No reader for file type: \"" + file.getPath() + "\"");

            ImageReader reader = null;
            try {
                reader = readers.next();
                // Seek-forward-only is enough because only the first image's metadata is read.
                // Metadata is not ignored by this form of setInput.
                reader.setInput(iis, true);

                // Get the meta-data.
                final IIOMetadata metadata = reader.getImageMetadata(0);
                if (metadata == null)
                    throw new UserException("No meta-data in " + file.getPath());
                
                return extractPngMetadata(file, metadata);
            }
            finally {
                reader.dispose();
            }
        }
        catch (IOException e) {
            throw new UserException("Can't open " + file.getPath(), e);
        }
    }


    /**
     * Extract metadata from the given PNG image meta-data.
     *
     * @param   file            The PNG file we're reading
     * @param   mdata           The PNG image meta-data to read;
     *                          presumably this is from the file.
     * @return                  The view specified in the file.  The comp field
     *                          may be null.
     * @throws UserException    Something went wrong - the text explains the
     *                          problem in user-facing terms.
     */
    private static StateData extractPngMetadata(File file, IIOMetadata mdata) throws UserException {
        // Parse the meta-data in its native format.
        String fmt = mdata.getNativeMetadataFormatName();
        
        final Node root = mdata.getAsTree(fmt);
        NodeList kids = root.getChildNodes();
        
        // We now iterate through the children.  We're interested in
        // the tEXt section, the IHDR (Image Header) section, and
        // and the UnknownChunks section, if present.
        HashMap<String, String> values = new HashMap<>();
        Calculator.CompState comp = null;
        final int n_kids = kids.getLength();
        for (int i = 0; i < n_kids; i++) {
            Node kid = kids.item(i);
            if (!( kid instanceof IIOMetadataNode))
                continue;
            IIOMetadataNode node = (IIOMetadataNode) kid;
            String nn = node.getNodeName();

            switch (nn) {
            case "IHDR":
                // IHDR attributes such as width and height go into the same map as the tEXt
                // keywords. If a tEXt keyword has the same name as an IHDR attribute, whichever
                // node comes later in the tree wins.
                extractImageMetadata(node, values);
                break;
                
            case "tEXt":
                extractViewMetadata(node, values);
                break;

            case "UnknownChunks":
                // Only the first UnknownChunks section is searched for comp state. Once comp is
                // non-null, later sections are ignored.
                if (comp == null)
                    comp = extractCompMetadata(node);
                break;
            }
       }
        
        // Check we have a valid view.
        if (!values.containsKey("fractal-centre-x") || !values.containsKey("fractal-centre-y"))
            throw new UserException("no view spec in " + file);

        // Now construct the StateData and return it.
        final StateData fd = new StateData();
        fd.view = ViewData.fromMap(values);
        // comp is null when the file had no UnknownChunks section or no matching chunk. Callers
        // must handle that case.
        fd.comp = comp;
        
        return fd;
    }


    /**
     * Extract image metadata from the given node.
     *
     * @param   node            The node to read.
     * @param   values          Parameters get added to this map.
     */
    private static void extractImageMetadata(IIOMetadataNode node, Map<String, String> values) {
        NamedNodeMap map = node.getAttributes();
        final int nAttrs = map.getLength();
        for (int i = 0; i < nAttrs; i++) {
            Node attr = map.item(i);
            String attrName = attr.getNodeName();
            String attrVal = attr.getNodeValue();
            // Attributes with a null name or value are skipped, so the map never holds null
            // entries from IHDR.
            if (attrName != null && attrVal != null)
                values.put(attrName, attrVal);
        }
    }
    
    
    /**
     * Extract view metadata from the given node.
     *
     * @param   node            The node to read.
     * @param   values          Parameters get added to this map.
     */
    private static void extractViewMetadata(IIOMetadataNode node, Map<String, String> values) {
        // Loop on all children of the tEXt block.  These contain the
        // name/value pairs we're looking for.
        NodeList kids = node.getChildNodes();
        final int n_kids = kids.getLength();
        for (int i = 0; i < n_kids; i++) {
            Node kid = kids.item(i);
            if (kid.getNodeName().equals("tEXtEntry")) {
                NamedNodeMap map = kid.getAttributes();
                if (map != null) {
                    Node k = map.getNamedItem("keyword");
                    Node v = map.getNamedItem("value");
                    // A repeated keyword overwrites the earlier value. The last tEXtEntry wins.
                    if (k != null && v != null)
                        values.put(k.getNodeValue(), v.getNodeValue());
                }
            }
        }
    }
    
    
    /**
     * Extract computation state from the given node.
     *
     * @param   node            The node to read.
     * @return                  The comp state read, or null if none.
     */
    private static Calculator.CompState extractCompMetadata(IIOMetadataNode node) throws UserException {
        // Loop on all children of the UnknownChunks block.  These
        // contain the slot we're looking for.
        NodeList kids = node.getChildNodes();
        final int n_kids = kids.getLength();
        for (int i = 0; i < n_kids; i++) {
            Node kid = kids.item(i);
            if (!(kid instanceof IIOMetadataNode))
                continue;
            IIOMetadataNode cnode = (IIOMetadataNode) kid;
            if (cnode.getNodeName().equals("UnknownChunk")) {
                NamedNodeMap map = cnode.getAttributes();
                if (map != null) {
                    Node k = map.getNamedItem("type");
                    // Only the first UnknownChunk whose type equals COMP_STATE_CHUNK_TYPE is used.
                    // If its user object is missing or is not a byte array, null is returned at
                    // once and later chunks are never examined.
                    if (k.getNodeValue().equals(COMP_STATE_CHUNK_TYPE)) {
                        Object obj = cnode.getUserObject();
                        // This test also covers null, because instanceof is false for null.
                        if (obj == null || !(obj instanceof byte[]))
                            return null;
                        return (Calculator.CompState) Utils.deserialize((byte[]) obj);
                    }
                }
            }
        }
        return null;
    }
    
    
    /**
     * Save a view and (if available) state or some kind of
     * metadata in an existing PNG file.  The error text explains the
     * problem in user-facing terms.
     * 
     * @param   file            The PNG file to update.
     * @param   view            The view to save.
     * @param   image           The image to update.  If the image is
     *                          non-null, existing metadata will be ignored,
     *                          and will be replaced with the info provided.
     * @throws  UserException   Something went wrong.  The text
     *                          explains the problem in user-facing terms.
     */
    public static void saveFile(File file, ViewData view, BufferedImage image) throws UserException {
        Files.saveFile(file, view, image, null);
    }
    
    
    /**
     * Save a view and (if available) state or some kind of
     * metadata in an existing PNG file.  The error text explains the
     * problem in user-facing terms.
     * 
     * @param   file            The PNG file to update.
     * @param   view            The view to save.
     * @param   image           The image to update.  If the image is
     *                          non-null, existing metadata will be ignored,
     *                          and will be replaced with the info provided.
     * @param   state           The state to save.  If the image is
     *                          non-null, and this is non-null, the
     *                          state data will be added.
     * @throws  UserException   Something went wrong.  The text
     *                          explains the problem in user-facing terms.
     */
    public static void saveFile(File file, ViewData view, BufferedImage image,
                                Calculator.CompState state)
                                                      throws UserException {
        assert file != null;
        assert view != null;

        // Extract the suffix.
        String suffix = getSuffix(file);
        // A null suffix means the name has no dot after its first character. An empty suffix from
        // a trailing dot passes here but fails validSaveSuffix.
        if (suffix == null) {
            String filename = file.getName();
            throw new UserException("Filename must have a valid suffix: " 
                                                                + filename);
        }
        
        saveFile(file, suffix, view, image, state);
    }
    

    /**
     * Save a view and (if available) state or some kind of
     * metadata in an existing PNG file.  The error text explains the
     * problem in user-facing terms.
     * 
     * @param   file            The PNG file to update.
     * @param   suffix          The desired file format suffix.  Must be
     *                          recognised; the file will be rewritten
     *                          in this format.
     * @param   view            The view to save.
     * @param   image           The image to update.  If the image is
     *                          non-null, existing metadata will be ignored,
     *                          and will be replaced with the info provided.
     * @param   state           The state to save.  If the image is
     *                          non-null, and this is non-null, the
     *                          state data will be added.
     * @throws  UserException   Something went wrong.  The text
     *                          explains the problem in user-facing terms.
     */
    public static void saveFile(File file, String suffix, ViewData view, 
                                BufferedImage image, Calculator.CompState state)
                                                      throws UserException {
        assert file != null;
        assert view != null;

        // Check the suffix.
        if (validSaveSuffix(suffix) == false)
            throw new UserException("invalid filename suffix: \"" + suffix + "\"");
        // The suffix is applied after it has been validated. The name actually written may
        // therefore differ from the one passed in, for example "shot.jpg" saved with suffix "png"
        // is written as "shot.png".
        file = Files.setSuffix(file, suffix);
        
        // Check the output directory is writable.
        final File par = file.getAbsoluteFile().getParentFile();
        if (!par.canWrite())
            throw new UserException("Output folder does not exist: " + par);
        
        // Lowercasing here matches validSaveSuffix. This means "JPG" and "PNG" reach the right
        // writer.
        switch (suffix.toLowerCase()) {
        case "jpg":
        case "jpeg":
            // JPEG output carries no metadata, so the view and any comp state are dropped. Such a
            // file cannot be reopened through loadStateInternal, which accepts only PNG.
            Files.saveJpegFile(file, view, image);
            break;
        case "png":
            Files.savePngFile(file, view, image, state);
            break;
        default:
            throw new UserException("Filename suffix is invalid: " + file);
        }
    }


    /**
     * Save a view and (if available) state or some kind of
     * metadata in an existing PNG file.
     * 
     * @param   file            The PNG file to update.
     * @param   view            The view to save.
     * @param   image           The image to update.  If the image is
     *                          non-null, existing metadata will be ignored,
     *                          and will be replaced with the info provided.
     * @param   state           The state to save.  If the image is
     *                          non-null, and this is non-null, the
     *                          state data will be added.
     * @throws UserException    Something went wrong - the text explains the
     *                          problem in user-facing terms.
     */
    private static void savePngFile(File file, ViewData view, BufferedImage image, 
                                    Calculator.CompState state) throws UserException {
        // Create an image writer.
        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext())
            throw new UserException("No writer for file type: png");

        ImageWriter writer = null;
        try {
            writer = writers.next();
            // The image must be non-null. Its type must also be one of the predefined
            // BufferedImage types, because the type specifier is built from that type number.
            final ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(image.getType());
            final ImageWriteParam writeParam = writer.getDefaultWriteParam();
            // The metadata is built against the same writer, type and parameters that will do the
            // write. This keeps the default tree compatible with the image.
            final IIOMetadata metadata = createPngMetadata(view, state, writer, typeSpecifier, writeParam);
    
            final IIOImage ioImage = new IIOImage(image, null, metadata);
            try (FileOutputStream out = new FileOutputStream(file);
                 ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(metadata, ioImage, writeParam);
            }
            catch(IOException e) {
                throw new UserException("Unable to write to " + file.getPath() + ": "
                                                                + e.getMessage(), e);
            }
            catch (Exception e) {
                throw new UserException("Unable to write to " + file.getPath() + ": "
                        + e.getMessage(), e);
            }
        }
        finally {
            writer.dispose();
        }
    }
    
    
    /**
     * Save a view and (if available) state in an existing Jpeg file.  
     * The error text explains the problem in user-facing terms.
     * 
     * @param   file            The Jpeg file to update.
     * @param   view            The view to save.
     * @param   image           The image to update.  If the image is
     *                          non-null, existing metadata will be ignored,
     *                          and will be replaced with the info provided.
     * @throws UserException    Something went wrong - the text explains the
     *                          problem in user-facing terms.
     */
    private static void saveJpegFile(File file, ViewData view, BufferedImage image) throws UserException {
        // Create an image writer.
        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext())
            throw new UserException("No writer for file type: jpg");

        ImageWriter writer = null;
        try {
            writer = writers.next();
            final ImageWriteParam writeParam = writer.getDefaultWriteParam();
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // This is the fixed quality for every JPEG save, on a 0.0 to 1.0 scale. It takes
            // effect only because the compression mode was set to MODE_EXPLICIT first.
            writeParam.setCompressionQuality(0.85f);
    
            final IIOImage ioImage = new IIOImage(image, null, null);
            try (FileOutputStream out = new FileOutputStream(file);
                 ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, ioImage, writeParam);
            }
            catch(IOException e) {
                throw new UserException("Unable to write to " + file.getPath() + ": "
                                                                + e.getMessage(), e);
            }
            catch (Exception e) {
                throw new UserException("Unable to write to " + file.getPath() + ": "
                        + e.getMessage(), e);
            }
        }
        finally {
            writer.dispose();
        }
    }


    /**
     * Construct the meta-data needed to save a PNG file.
     *
     * @param   view            The view to save.
     * @param   state           The state to save.  If the image is
     *                          non-null, and this is non-null, the
     *                          state data will be added.
     * @param   writer          The writer being used to save the file.
     * @param   tspec           Type specifier for the image to save.
     * @param   wparam          Writer parameters for the save.
     * @return                  The image meta-data.
     */
    private static IIOMetadata createPngMetadata(ViewData view, Calculator.CompState state,
                                                 ImageWriter writer, ImageTypeSpecifier tspec,
                                                 ImageWriteParam wparam) throws UserException {
        // Start from a PNG root node with a view section, and
        // possibly a state section.
        IIOMetadataNode root = new IIOMetadataNode(METADATA_FORMAT_NAME);
        final IIOMetadataNode viewMeta = createViewMetadata(view);
        root.appendChild(viewMeta);
        if (state != null) {
            IIOMetadataNode compMeta = createCompMetadata(state);
            root.appendChild(compMeta);
        }

        // We'll wrap the standard meta-data in the root node.
        final IIOMetadata metadata = writer.getDefaultImageMetadata(tspec, wparam);
        try {
            // Merge the standard meta-data with our content.
            metadata.mergeTree(METADATA_FORMAT_NAME, root);
        }
        catch (IIOInvalidTreeException e) {
            // A rejected tree comes from how the nodes were built here, not from user input. That
            // is why it is raised as an unchecked exception instead of a UserException.
            throw new RuntimeException("Metadata construction failed: " + e.getMessage(), e);
        }
        
        return metadata;
    }
    
    
    /**
     * Create a node containing view metadata.
     * 
     * @param   view            The view to save.
     * @return                  The created meta-data node.
     */
    private static IIOMetadataNode createViewMetadata(ViewData view) {
        // Create a tEXt section, and add all our metadata entries.
        final IIOMetadataNode textSection = new IIOMetadataNode("tEXt");
        final Map<String, String> mdValues = view.getMetaData();
        // Each view metadata entry becomes one tEXt keyword/value pair. The reader collects the
        // pairs back into a map for ViewData.fromMap, so key names must stay in step between
        // getMetaData and fromMap.
        for (String key : mdValues.keySet()) {
            // We create a node for this name/value pair.
            final IIOMetadataNode textEntry = new IIOMetadataNode("tEXtEntry");
            textEntry.setAttribute("keyword", key);
            textEntry.setAttribute("value", mdValues.get(key));
            textSection.appendChild(textEntry);
        }
        return textSection;
    }


    /**
     * Create a node containing computation state.
     * 
     * @param   state           The state to save.
     * @return                  The created meta-data node.
     */
    private static IIOMetadataNode createCompMetadata(Calculator.CompState state) throws UserException {
        // Create an UnknownChunks section with the comp state in it.
        IIOMetadataNode chunkSection = new IIOMetadataNode("UnknownChunks");
        IIOMetadataNode compChunk = new IIOMetadataNode("UnknownChunk");
        // The chunk type written here is the same constant the loader matches in
        // extractCompMetadata. Changing it means files saved earlier no longer yield a comp state.
        // A PNG chunk type must be exactly four ASCII letters.
        compChunk.setAttribute("type", COMP_STATE_CHUNK_TYPE);
        // The comp state is carried as serialized bytes in the node's user object.
        // extractCompMetadata expects a byte array in that same place.
        compChunk.setUserObject(Utils.serialize(state));
        chunkSection.appendChild(compChunk);
        return chunkSection;
    }
    
    
    /********************************************************************
     *
     * File name processing methods.
     *
     ********************************************************************/

    
    /**
     * Test if this is a valid file type that we can write.
     * 
     * @param   suffix      The suffix to test.
     * @return              True if this is a valid file type that
     *                      we can write.
     */
    public static boolean validSaveSuffix(String suffix) {
        if (suffix == null)
            return false;
        suffix = suffix.toLowerCase();

        switch (suffix) {
        case "png":
        case "jpg":
        case "jpeg":
            return true;
        default:
            return false;
        }
    }
    

    /**
     * Get the master file filter for the application.
     * 
     * @return              The master file filter for the application.
     */
    public static FileNameExtensionFilter getMasterFilter() {
        // Loading is limited to PNG, the only format that stores a view.
        return new FileNameExtensionFilter("PNG Images", "png");
    }
    

    /**
     * Get the main file filter for the application.
     * 
     * @return              The main file filter for the application.
     */
    public static FileNameExtensionFilter getSaveFilter() {
        // The chooser offers png and jpg only, although "jpeg" is also accepted when saving.
        return new FileNameExtensionFilter("PNG and JPEG Images", "png", "jpg");
    }
    
    
    /**
     * Get the root part of the given file's name - that is, the portion
     * left when the suffix (if any) is truncated.
     * 
     * @param file  File to query.
     * @return      Root part of the file's name.  Useful as a label.
     */
    public static String getRoot(File file) {
        String name = file.getName();
        final int dot = name.lastIndexOf('.');
        // As in getSuffix, a leading dot is not treated as a suffix separator, so ".png" is
        // returned whole. "a.b.png" gives "a.b".
        if (dot > 0)
            name = name.substring(0, dot);
        return name;
    }
    
    
    /**
     * Get the suffix, if any, of the given file's name, without the dot.
     * Conventionally this would be "png" for a PNG file, whatever the case.
     * 
     * @param file  File to query.
     * @return      Suffix of the file's name, or null if none.
     */
    public static String getSuffix(File file) {
        String name = file.getName();
        final int dot = name.lastIndexOf('.');
        // The suffix is whatever follows the last dot. "a.tar.gz" gives "gz", "name." gives an
        // empty string rather than null, and ".png" gives null because dot is 0.
        if (dot > 0)
            return name.substring(dot + 1);
        return null;
    }
    
    
    /**
     * Set the file name for a file, handling the suffix. If the
     * file name already has the required suffix, then the filename is
     * unchanged.  Otherwise, the suffix is set to the specified value. 
     * 
     * @param   file    File to modify.
     * @param   suffix  New suffix of the file's name, without the dot.
     *                  Conventionally this would be "png" for a PNG file,
     *                  whatever the case.
     * @return          Modified file.
     */
    public static File setSuffix(File file, String suffix) {
        String name = file.getName();
        // The comparison ignores case. With suffix "png", "shot.PNG" is returned unchanged,
        // "shot.jpeg" becomes "shot.png", and "shot" becomes "shot.png". Only the last suffix is
        // replaced, so "a.b.jpg" becomes "a.b.png".
        if (!name.toLowerCase().endsWith("." + suffix.toLowerCase())) {
            final int dot = name.lastIndexOf('.');
            // This uses dot >= 0, unlike getSuffix and getRoot. A name like ".hidden" loses its
            // whole name and becomes ".png".
            if (dot >= 0)
                name = name.substring(0, dot);
            name += "." + suffix;
            file = new File(file.getParentFile(), name);
        }
        return file;
    }
    

    /********************************************************************
     *
     * Debugging methods.
     *
     ********************************************************************/

    
    private static void dumpAllMetadata(String tag, File file) throws UserException {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            // Create an image reader to read the image data and meta-data.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                throw new UserException("No reader for file type: " + file.getPath());

            ImageReader reader = null;
            try {
                reader = readers.next();
                reader.setInput(iis, true);
    
                // Get the meta-data.
                final IIOMetadata metadata = reader.getImageMetadata(0);
                if (metadata == null)
                    throw new UserException("No meta-data in " + file.getPath());
                
                dumpAllMetadata(tag, metadata, "");
            }
            finally {
                reader.dispose();
            }
        }
        catch (IOException e) {
            throw new UserException("Can't open " + file.getPath(), e);
        }
    }
    
    
    private static void dumpAllMetadata(String tag, IIOMetadata metadata, String pref) {
        // A null tag prints nothing. A non-null tag is followed by a space before the label.
        tag = tag == null ? "" : tag + " ";
        System.out.printf("%s%sMETADATA: %s\n", pref, tag,
                          METADATA_FORMAT_NAME);
        // The tree is always requested in the PNG native format name, whatever the file's type.
        Node root = metadata.getAsTree(METADATA_FORMAT_NAME);
        NodeList kids = root.getChildNodes();
        final int n_kids = kids.getLength();
        for (int i = 0; i < n_kids; i++) {
            Node kid = kids.item(i);
            dumpAllMetadata(null, kid, pref + "  ");
        }
        System.out.printf("\n");
    }
    
    
    private static void dumpAllMetadata(Node tblock, String pref) {
        dumpAllMetadata("", tblock, pref);
    }
    
    
    private static void dumpAllMetadata(String tag, Node tblock, String pref) {
        tag = tag == null ? "" : tag + " ";
        NamedNodeMap map = tblock.getAttributes();
        final int nAttrs = map.getLength();
        Node k = map.getNamedItem("keyword");
        Node v = map.getNamedItem("value");
        NodeList kids = tblock.getChildNodes();
        final int n_kids = kids.getLength();
        // A text entry with keyword, value and no children is printed as a single "key = value"
        // line. Every other node is printed with its attributes, user object class and children,
        // indented one level deeper.
        if ((tblock.getNodeName().equals("tEXtEntry") || tblock.getNodeName().equals("TextEntry"))
                && k != null && v != null && n_kids == 0)
            System.out.printf("%s%s = %s\n", pref, k.getNodeValue(), v.getNodeValue());
        else {
            System.out.printf("%s%sNODE: %s\n", pref, tag, tblock.getNodeName());
            pref = pref + "  ";
            for (int i = 0; i < nAttrs; i++) {
                Node attr = map.item(i);
                System.out.printf("%s%s -> %s\n", pref, attr.getNodeName(), attr.getNodeValue());
            }
            if (tblock instanceof IIOMetadataNode) {
                Object obj = ((IIOMetadataNode) tblock).getUserObject();
                if (obj != null)
                    System.out.printf("%sUser object: %s\n", pref, obj.getClass().getSimpleName());
            }
            for (int i = 0; i < n_kids; i++) {
                Node kid = kids.item(i);
                dumpAllMetadata(kid, pref);
            }
        }
    }


    /********************************************************************
     *
     * Utility methods.
     *
     ********************************************************************/

    
    /**
     * Create a thumbnail view of the given image.  We use bilinear
     * interpolation to scale down the image.
     * 
     * @param   image   Image to make a thumbnail of.
     * @param   w       Width of the thumbnail.
     * @param   h       Height of the thumbnail.
     * @return          The scaled image.
     */
    private static BufferedImage createThumbnail(BufferedImage image, int w, int h) {
        // Allocate a new image to use as the thumbnail.
        final int type = image.getType() == BufferedImage.TYPE_CUSTOM
                                ? BufferedImage.TYPE_INT_ARGB : image.getType();
        final BufferedImage thumb = new BufferedImage(w, h, type);
        // Get a graphics context.
        final Graphics2D g = thumb.createGraphics();
    
        // Draw the image scaled down to the thumbnail size.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The whole source rectangle is mapped onto the whole w x h target. The result is a scaled
        // image, not a cropped one.
        g.drawImage(image, 0, 0, w, h, 0, 0, image.getWidth(), image.getHeight(), null);

        // Clean up and return.
        g.dispose();
        return thumb;
    }
    
    
    /********************************************************************
     *
     * Exported types.
     *
     ********************************************************************/

    
    /**
     * This class is used to encapsulate the data we read from a file.
     */
    public final static class StateData {
        /**
         * view is always set when a StateData comes from extractPngMetadata. comp may be null, and
         * image is filled only by loadState when comp is present.
         */
        public ViewData view;
        public Calculator.CompState comp;
        public BufferedImage image;
    }
    
    
    
    /********************************************************************
     *
     * Class constants.
     *
     ********************************************************************/

    
    /** Width of thumbnails internally generated, in pixels. */
    public static final int THUMB_WIDTH = 160;
    /** Height of thumbnails internally generated, in pixels. */
    public static final int THUMB_HEIGHT = THUMB_WIDTH * 9 / 16;

    /** Chunk type ID for the computation state data. */
    private static final String COMP_STATE_CHUNK_TYPE = "ftCS";
    
    /** Image meta data format. */
    private static final String METADATA_FORMAT_NAME = "javax_imageio_png_1.0";
    
    
    /********************************************************************
     *
     * Private constructor to prevent instantiation.
     *
     ********************************************************************/

    
    private Files() {
    }
    
    
}
