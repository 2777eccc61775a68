package com.seltavio.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IOUtils
{
    /** The LOGGER for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(IOUtils.class);

    /**
     * Byte values compared against raw stream bytes. SUB (26) is the Ctrl-Z end-of-file marker
     * some DOS tools append.
     */
    private static final int ASCII_LF  = 10;
    private static final int ASCII_CR  = 13;
    private static final int ASCII_SUB = 26;



    /** Private no-arg constructor. */
    private IOUtils()
    {
    } // end no-arg constructor



    /**
     * Performs the following sequence of steps to ensure safe replacement of an existing file:
     * <ol>
     * <li>Renames the destination file to a temporary name.</li>
     * <li>Renames the source file as the destination file.</li>
     * <li>Sets the last modified date on the final destination file.</li>
     * <li>Removes the destination backup file.</li>
     * </ol>
     *
     * If renaming the source file fails, the method attempts to restore the original destination file from the backup.
     *
     * @param pDestFile   destination file
     * @param pSourceFile file to rename to destination file
     *
     * @return true if successful; otherwise false
     *
     * @throws IllegalArgumentException Thrown if <code>pDestFile</code> is <code>null</code>.
     * @throws IllegalArgumentException Thrown if <code>pSourceFile</code> is <code>null</code>.
     */
    public static boolean safeReplace(final File pDestFile, final File pSourceFile)
    {
        if (pDestFile == null)
        {
            throw new IllegalArgumentException("pDestFile == null");
        } // end if

        if (pSourceFile == null)
        {
            throw new IllegalArgumentException("pSourceFile == null");
        } // end if

        boolean result = true;

        // A missing source returns before the destination is touched.
        if (!pSourceFile.exists())
        {
            IOUtils.LOGGER.error("Failed to rename source file \"" + pSourceFile.getAbsolutePath()
                             + "\" to destination file \"" + pDestFile.getAbsolutePath() + "\" because the source file does not exist.");
            return false;
        }

        if (pDestFile.exists())
        {
            IOUtils.LOGGER.debug("Destination file \"" + pDestFile.getAbsolutePath() + "\" exists.");

            // Captured before the rename so the replacement keeps the destination's original
            // timestamp, not the source's. If the destination was last modified at T0, it still
            // reports T0 afterwards.
            final long originalLastModifiedTime = pDestFile.lastModified();

            //Rename the original file to an odd temporary name so it isn't what pDestFile is looking for.
            //
            File tempDestFile = IOUtils.createTemporaryFile(pDestFile);
            IOUtils.LOGGER.debug("Renaming destination file to temporary backup file \"" + tempDestFile.getAbsolutePath() + "\"");

            // renameTo reports failure by returning false, not by throwing, and its behaviour is
            // platform dependent, for example across file systems.
            if (pDestFile.renameTo(tempDestFile))
            {
                //Rename the source file as the destination file.
                //
                IOUtils.LOGGER.debug("Renaming source file \"" + pSourceFile.getAbsolutePath() + "\" to destination file \"" + pDestFile.getAbsolutePath() + "\"");

                // Between this rename and the previous one the destination path does not exist, so
                // readers in that window find no file.
                if (pSourceFile.renameTo(pDestFile))
                {
                    IOUtils.LOGGER.debug("Updating last modified date on destination file \"" + pDestFile.getAbsolutePath() + "\"");

                    // If the timestamp cannot be set, the backup file is left in place.
                    if (pDestFile.setLastModified(originalLastModifiedTime))
                    {
                        IOUtils.LOGGER.debug("Removing temporary backup file \"" + tempDestFile.getAbsolutePath() + "\"");

                        if (!tempDestFile.delete())
                        {
                            result = false;
                            IOUtils.LOGGER.error("Failed to delete backup file \"" + tempDestFile.getAbsolutePath() + "\"");
                        } // end if
                    } // end if
                    else
                    {
                        result = false;
                        IOUtils.LOGGER.error("Failed to set last modified time of destination file \"" + pDestFile.getAbsolutePath() + "\"");
                    } // end else
                } // end if
                else
                {
                    result = false;
                    IOUtils.LOGGER.error("Failed to rename source file \"" + pSourceFile.getAbsolutePath() + "\" to destination file \"" + pDestFile.getAbsolutePath() + "\"");

                    // If this restore also fails, the original contents survive only under the
                    // backup name.
                    if (!tempDestFile.renameTo(pDestFile))
                    {
                        IOUtils.LOGGER.error("Failed to rename backup file \"" + tempDestFile.getAbsolutePath() + "\" to destination file \"" + pDestFile.getAbsolutePath() + "\"");
                    } // end if
                } // end else
            } // end if
            else
            {
                // The destination is untouched and the source is left where it was.
                result = false;
                IOUtils.LOGGER.error("Failed to rename destination file \"" + pDestFile.getAbsolutePath() + "\" to backup file \"" + tempDestFile.getAbsolutePath() + "\"");
            } // end else
        } // end if
        else
        {
            IOUtils.LOGGER.debug("Destination file \"" + pDestFile.getAbsolutePath() + "\" does not exist.");
            IOUtils.LOGGER.debug("Renaming source file \"" + pSourceFile.getAbsolutePath() + "\" to destination file \"" + pDestFile.getAbsolutePath() + "\"");

            // No backup is made when there is nothing to replace.
            if (!pSourceFile.renameTo(pDestFile))
            {
                result = false;
                IOUtils.LOGGER.error("Failed to rename source file \"" + pSourceFile.getAbsolutePath() + "\" to destination file \"" + pDestFile.getAbsolutePath() + "\"");
            } // end if
        } // end else

        // False means some step failed; the destination may already hold the new contents, for
        // example when only deleting the backup failed.
        return result;
    } // end method safeReplace



    /**
     * Converts the text file to use non-DOS style LF only line breaks.
     *
     * @param pFilename Path to the file to convert.
     *
     * @throws IOException
     */
    public static void dos2Unix(final String pFilename)
        throws IOException
    {
        handleConversion(pFilename, true);
    } // end method dos2Unix



    /**
     * Converts the text file to use a sequence of CR-LF characters at the end of each line.
     *
     * @param pFilename Path to the file to convert.
     *
     * @throws IOException
     */
    public static void unix2Dos(final String pFilename)
        throws IOException
    {
        handleConversion(pFilename, false);
    } // end method unix2Dos



    /**
     * Creates a text file from the provided resource name, using the line breaks of the current platform.
     *
     * @param pResourceName The name of the system resource.
     * @param pOutputFile   The file to create.
     *
     * @throws IllegalArgumentException If either parameter is null.
     * @throws IOException              If any of the following conditions occur: <br/>
     *                                  a) The resource is not found<br/>
     *                                  b) There is an I/O Exception reading the resource or writing the file
     */
    public static void createTextFileFromResource(final String pResourceName, final File pOutputFile)
        throws IOException
    {
        // The resource is copied verbatim first, then its line breaks are rewritten in place for
        // the running platform.
        createFileFromResource(pResourceName, pOutputFile);

        //Ensure proper CRLF contents.
        //
        if (SystemUtils.IS_OS_WINDOWS)
        {
            //Perform Unix2DOS conversion.
            //
            IOUtils.unix2Dos(pOutputFile.getAbsolutePath());
        } // end if
        else
        {
            //Perform DOS2Unix conversion.
            //
            IOUtils.dos2Unix(pOutputFile.getAbsolutePath());
        } // end else
    } // end method createTextFileFromResource



    /**
     * Creates a file from the provided resource name.
     *
     * @param pResourceName The name of the system resource.
     * @param pOutputFile   The file to create.
     *
     * @throws IllegalArgumentException If either parameter is null.
     * @throws IOException              If any of the following conditions occur: <br/>
     *                                  a) The resource is not found<br/>
     *                                  b) There is an I/O Exception reading the resource or writing the file
     */
    public static void createFileFromResource(final String pResourceName, final File pOutputFile)
        throws IOException
    {
        if (pResourceName == null)
        {
            throw new IllegalArgumentException("pResourceName == null");
        } // end if

        if (pOutputFile == null)
        {
            throw new IllegalArgumentException("pOutputFile == null");
        } // end if

        // Looks up through the system class loader, so resources visible only to another loader
        // are reported as not found.
        final URL urlResource = ClassLoader.getSystemResource(pResourceName);

        if (urlResource == null)
        {
            throw new IOException("Resource not found: " + pResourceName);
        } // end if

        FileUtils.copyURLToFile(urlResource, pOutputFile);

        IOUtils.LOGGER.debug("Created file: " + pOutputFile.getAbsolutePath());
    } // end method createFileFromResource



    /**
     * Returns a File representation of the current working directory.
     *
     * @return A File representation of the current working directory.
     */
    public static File getCurrentWorkingDirectory()
    {
        // The empty path resolves against the user.dir property, giving the absolute working
        // directory.
        return new File(new File("").getAbsolutePath());
    } // end method getCurrentWorkingDirectory



    /**
     * Attempts to delete the specified file. Unlike {@link File#delete()}, the method throws an IOException if the item
     * exists but could not be deleted.
     *
     * @param pItem The file or directory to delete.
     *
     * @throws IllegalArgumentException If <code>pItem</code> is null.
     * @throws IOException              If the item exists but could not be deleted.
     */
    public static void deleteFile(final File pItem)
        throws IOException
    {
        if (pItem == null)
        {
            throw new IllegalArgumentException("pItem == null");
        } // end if

        // A missing item counts as already deleted, not as an error.
        if (!pItem.exists())
        {
            //Do nothing.
            //
            return;
        } // end if

        if (pItem.isDirectory())
        {
            // Recursive, and it throws IOException itself if anything inside cannot be removed.
            FileUtils.deleteDirectory(pItem);
        } // end if
        else if (!pItem.delete())
        {
            throw new IOException("Failed to delete \"" + pItem.getAbsolutePath() + "\"");
        } // end else
    } // end method deleteFile



    /**
     * Returns a not yet existing file whose path is the absolute path of <code>pReferenceFile</code> followed by a
     * numeric suffix. The file itself is not created.
     *
     * @param pReferenceFile The file whose path is used as a prefix.
     *
     * @return The unused file, or null if no unused name was found.
     */
    public static File createTemporaryFile(final File pReferenceFile)
    {
        // Candidates are the path plus ".0", ".1" and so on; for "/data/a.txt" the first free one
        // of "/data/a.txt.0", "/data/a.txt.1" is returned.
        for (int i = 0; i < Integer.MAX_VALUE; i++)
        {
            //Try increasing numeric suffixes until an unused name is found.
            //
            File result = new File(pReferenceFile.getAbsolutePath() + "." + i);

            if (!result.exists())
            {
                return result;
            } // end if
        } // end loop

        IOUtils.LOGGER.error("Failed to create a temporary file for reference file \"" + pReferenceFile.getAbsolutePath() + "\"");
        return null;
    } // end method createTemporaryFile



    /**
     * Converts the text file line breaks to the specified type.
     *
     * @param pFilename     The file to update.
     * @param pToUnixStyle  convert to Unix-style if true; otherwise to DOS-style
     *
     * @throws IOException If the temporary file cannot be created.
     */
    private static void handleConversion(final String pFilename, final boolean pToUnixStyle)
        throws IOException
    {
        if (pFilename == null)
        {
            throw new IllegalArgumentException("pFilename == null");
        } // end if

        final File file = new File(pFilename);

        // A missing file is silently left alone; no exception is thrown.
        if (!file.exists())
        {
            IOUtils.LOGGER.debug("File does not exist: \"" + pFilename + "\"");
            return;
        } // end if

        IOUtils.LOGGER.debug("Performing DOS2UNIX on \"" + file.getAbsolutePath() + "\"");

        //Create a temp file to hold the contents of the converted file.
        //
        final File tempFile = File.createTempFile(file.getName(), null, file.getParentFile());
        // The temp file sits in the original's directory so safeReplace can rename it over the
        // original. File.createTempFile throws IllegalArgumentException for file names shorter
        // than three characters.
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));

            if (pToUnixStyle)
            {
                //Convert to Unix-style file.
                //
                IOUtils.convertDos2Unix(inputStream, outputStream);
            } // end if
            else
            {
                //Convert to DOS-style file.
                //
                IOUtils.convertUnix2Dos(inputStream, outputStream);
            } // end else

            // Closed here so that a failed flush is handled by the catch block below.
            outputStream.close();
            outputStream = null;
        } // end try
        catch (IOException e)
        {
            // After this path the temp file is gone, so the safeReplace below finds no source and
            // leaves the original file unchanged.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                    // Nulled so the finally block does not close it a second time.
                    outputStream = null;
                } // end try
                catch (IOException e1)
                {
                } // end catch
            } // end if

            //Delete the temp file.
            //
            if (!tempFile.delete())
            {
                IOUtils.LOGGER.error("Failed to delete temporary file \"" + tempFile.getAbsolutePath() + "\"");
            } // end if
        } // end catch
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } // end try
                catch (IOException e)
                {
                } // end catch
            } // end if

            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                } // end try
                catch (IOException e)
                {
                } // end catch
            } // end if
        } // end finally

        //Use the safeReplace algorithm to replace the contents of the original file with the temp file.
        //
        IOUtils.safeReplace(file, tempFile);
    } // end method handleConversion



    /**
     * Converts the contents of the input stream to Unix text file format. The contents are written to the output stream.
     *
     * @param pInputStream  InputStream containing DOS text.
     * @param pOutputStream OutputStream to hold converted Unix text.
     *
     * @throws IOException If an I/O error occurs.
     */
    private static void convertDos2Unix(final InputStream pInputStream, final OutputStream pOutputStream)
        throws IOException
    {
        // Works byte by byte, so it suits only ASCII-compatible encodings. Every CR and SUB is
        // dropped wherever it occurs: "a\r\nb\x1A" becomes "a\nb".
        int b = pInputStream.read();

        while (b != -1)
        {
            if ((b != ASCII_CR) && (b != ASCII_SUB))
            {
                pOutputStream.write(b);
            } // end if

            b = pInputStream.read();
        } // end while
    } // end method convertDos2Unix



    /**
     * Converts the contents of the input stream to DOS text file format. The contents are written to the output stream.
     *
     * @param pInputStream  InputStream containing Unix text.
     * @param pOutputStream OutputStream to hold converted DOS text.
     *
     * @throws IOException If an I/O error occurs.
     */
    private static void convertUnix2Dos(final InputStream pInputStream, final OutputStream pOutputStream)
        throws IOException
    {
        int b = pInputStream.read();

        //Tracks the previous byte so that an LF already preceded by a CR
        //does not get a second CR.
        //
        int priorByte = -1;

        while (b != -1)
        {
            // Only LF not already preceded by CR gets one, so "a\nb\r\n" becomes "a\r\nb\r\n", a
            // lone CR is kept, and running the conversion twice changes nothing.
            if ((priorByte != ASCII_CR) && (b == ASCII_LF))
            {
                pOutputStream.write(ASCII_CR);
            } // end if

            pOutputStream.write(b);

            priorByte = b;
            b = pInputStream.read();
        } // end while
    } // end method convertUnix2Dos

} // end class IOUtils
