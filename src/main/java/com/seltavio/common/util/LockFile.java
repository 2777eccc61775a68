package com.seltavio.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cooperative lock held as a file. The holder refreshes its modified time every 10 seconds, and
 * anyone treats it as locked while that time is under 20 seconds old.
 */
public class LockFile
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LockFile.class);

    private static final long LOCK_REFRESH_RATE = 10 * 1000;  // Milliseconds == 10 seconds
    /**
     * Twice the refresh rate, so a single late refresh does not release the lock. Exactly 20
     * seconds old still counts as locked.
     */
    private static final long MAX_LOCK_PERIOD = 20 * 1000;  // Milliseconds == 20 seconds;

    private final File fileToLock;
    private LockRefresher lockRefresher;



    public LockFile(final String pfileToLock)
        throws IOException
    {
        if (pfileToLock == null)
        {
            throw new IllegalArgumentException("pfileToLock == null");
        } // end if
        this.fileToLock = new File(pfileToLock);
        initialize();
    }



    public LockFile(final String pDirectory, final String pfileToLock)
        throws IOException
    {
        if (pDirectory == null)
        {
            throw new IllegalArgumentException("pDirectory == null)");
        } // end if

        if (pfileToLock == null)
        {
            throw new IllegalArgumentException("pfileToLock == null)");
        } // end if

        this.fileToLock = new File(pDirectory, pfileToLock);
        initialize();
    }



    public LockFile(final File pfileToLock)
        throws IOException
    {
        if (pfileToLock == null)
        {
            throw new IllegalArgumentException("pfileToLock == null)");
        } // end if
        this.fileToLock = pfileToLock;
        initialize();
    }



    public boolean isLocked()
    {
        if (fileToLock == null)
        {
            // Somehow, the fileToLock member variable was null
            return false;
        } // end if

        // If file does not exist return false
        if (!fileToLock.exists())
        {
            // If the lock file doesn't exist, we're not locked
            return false;
        } // end if

        // Ensure the file lock contents were updated in a resonable time.
        if (System.currentTimeMillis() - fileToLock.lastModified() > MAX_LOCK_PERIOD)
        {
            // If the lock file hasn't been updated in some time, we're not locked
            return false;
        } // end if

        return true;
    }



    public boolean lock()
    {
        return lock(null);
    }



    public boolean lock(final String contents)
    {
        // Fails while any fresh lock exists, including one held by this same object.
        if (isLocked())
        {
            return false;
        } // end if

        // Initialize the file, if needed
        if (!fileToLock.exists())
        {
            try
            {
                // createNewFile returns false if the file appeared since the exists check.
                if (!fileToLock.createNewFile())
                {
                    LockFile.LOGGER.error("Failed to create lock file \"" + fileToLock.getPath() + "\"");
                    return false;
                }
            }
            catch (IOException e)
            {
                LockFile.LOGGER.error("Failed to create lock file \"" + fileToLock.getPath() + "\". ", e);
                return false;
            }
        } // end if

        // A null value leaves existing contents as they are. A non-null value overwrites the file
        // and println appends a line separator.
        if (contents != null)
        {
            //Add the text to the lock file.
            //
            PrintStream printStream = null;

            try
            {
                printStream = new PrintStream(new FileOutputStream(fileToLock));
                printStream.println(contents);
                // A write error is only logged; the lock is still taken.
                if (printStream.checkError())
                {
                    LockFile.LOGGER.error("Encountered error writing contents to the lock file \"" + fileToLock.getPath() + "\"");
                } // end if
            } // end try
            catch (FileNotFoundException e)
            {
                LockFile.LOGGER.error("Failed to locate lock file \"" + fileToLock.getPath() + "\" for writing.", e);
                return false;
            } // end catch
            finally
            {
                if (printStream != null)
                {
                    printStream.close();
                } // end if
            } // end finally
        } // end if

        // Mark the lock fresh now; an existing stale file keeps its old time otherwise.
        if (!fileToLock.setLastModified(System.currentTimeMillis()))
        {
            LockFile.LOGGER.error("Failed to update modified time on lock file \"" + fileToLock.getPath() + "\"");
            return false;
        } // end if

        // A normal JVM exit removes the file. After an abnormal exit the refresher stops too, so
        // the file goes stale after 20 seconds.
        fileToLock.deleteOnExit();

        // Update the lock refresher
        lockRefresher = new LockRefresher();
        // The first refresh happens 10 seconds after locking, within the 20-second window.
        GlobalTimer.getInstance().schedule(lockRefresher, LOCK_REFRESH_RATE, LOCK_REFRESH_RATE);

        return true;
    }



    public boolean unlock()
    {
        // A missing or stale file counts as already unlocked and returns true.
        if (!isLocked())
        {
            return true;
        } // end if

        if (lockRefresher == null)
        {
            // This object does not hold the lock.
            return false;
        } // end if

        // Cancelled before deleting so the refresher does not keep touching a file that is
        // gone.
        lockRefresher.cancel();

        if (!fileToLock.delete())
        {
            LockFile.LOGGER.error("Failed to delete lock file \"" + fileToLock.getPath() + "\"");
            return false;
        } // end if

        lockRefresher = null;
        return true;
    }



    /**
     * @throws IOException If the specified file to lock is a directory, its parent is a file or its parent directory
     *                     does not exist.
     */
    private void initialize()
        throws IOException
    {
        // These checks run only at construction; later changes on disk are not rechecked.
        if (fileToLock.isDirectory())
        {
            throw new IOException("Lock file \"" + fileToLock.getPath() + "\" is a directory.");
        } // end if

        final File parentDir = fileToLock.getParentFile();

        //Does the parent file exist (unless it is the top file system directory).
        //
        if (parentDir != null)
        {
            if (parentDir.isFile())
            {
                throw new IOException("Lock file \"" + fileToLock.getPath() + "\" parent is a file.");
            } // end if
            else
            {
                if (!parentDir.exists())
                {
                    throw new IOException("Lock file \"" + fileToLock.getPath() + "\" parent directory does not exist.");
                } // end if
            } // end else
        } // end if
    } // end method initialize



    private class LockRefresher extends TimerTask
    {
        /**
         * The action to be performed by this timer task.
         */
        @Override
        public void run()
        {
            if (fileToLock == null)
            {
                return;
            } // end if

            // Runs on the daemon GlobalTimer thread; a failure is only logged, and the lock then
            // goes stale after 20 seconds without refreshes.
            if (!fileToLock.setLastModified(System.currentTimeMillis()))
            {
                LockFile.LOGGER.error("Failed to update modified time on lock file \"" + fileToLock.getPath() + "\"");
            } // end if
        }
    } // end class LockRefresher

} // end class LockFile
