/*
 * Runs an external command through a ProcessBuilder and pumps its standard output and error into
 * sinks the caller chooses. Constructors fix the command, by default with an emptied environment.
 * Fluent setters pick the sinks, working directory and mode, and start() launches the process and
 * starts one StreamReader thread per pipe. In blocking mode start() waits for both readers and the
 * exit code and then calls destroy(); in async mode it returns 0 at once and leaves the process
 * running. Static helpers wrap this in a one-shot call that buffers both streams into a
 * SystemCommandResult.
 */
package com.renrilin.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public class SystemCommandRunner
{
    private static final Logger log = LoggerFactory.getLogger( SystemCommandRunner.class );

    /**
     * Sinks are optional per stream: either, both or neither may be set, and a StreamReader writes
     * each chunk to every one that is non-null.
     */
    private Appendable stdOutString;
    private OutputStream stdOutStream;

    private Appendable stdErrString;
    private OutputStream stdErrStream;

    private boolean async = false;
    private boolean noAsyncWarn = false;

    /**
     * Returned by start() when the wait is interrupted before waitFor() yields a real exit code.
     */
    private static int ERROR = Integer.MAX_VALUE;

    private final ProcessBuilder processBuilder;

    /**
     * Set by start() and cleared by destroy(); while it is non-null, destroy() still has pipes and
     * a process to release.
     */
    private Process process = null;

    /**
     * Uses the given builder as it is, so its environment is not cleared.
     */
    public SystemCommandRunner( ProcessBuilder pb )
    {
        this.processBuilder = pb;
    }

    public SystemCommandRunner( String command )
    {
        this( command, true );
    }

    public SystemCommandRunner( String command, boolean clearEnvironment )
    {
        this( convertToArray( command ), clearEnvironment );
    }

    public SystemCommandRunner( String[] systemCommand )
    {
        this( systemCommand, true );
    }

    public SystemCommandRunner( String[] systemCommand, boolean clearEnvironment )
    {
        processBuilder = new ProcessBuilder();
        // Cleared by default so the child does not inherit this JVM's variables; callers can add
        // entries afterwards through environment() before start().
        if( clearEnvironment )
        {
            processBuilder.environment().clear();
        }
        processBuilder.command( systemCommand );
    }

    public SystemCommandRunner stdOut( OutputStream os )
    {
        stdOutStream = os;
        return this;
    }

    public SystemCommandRunner stdOut( Appendable buffer )
    {
        stdOutString = buffer;
        return this;
    }

    public SystemCommandRunner stdErr( OutputStream os )
    {
        stdErrStream = os;
        return this;
    }

    public SystemCommandRunner stdErr( Appendable buffer )
    {
        stdErrString = buffer;
        return this;
    }

    /**
     * When true, stderr is merged into stdout, so the stdOut sinks receive both streams and the
     * stdErr sinks receive nothing.
     */
    public SystemCommandRunner redirectErrorStream( boolean redirect )
    {
        processBuilder.redirectErrorStream( redirect );
        return this;
    }
    
    public boolean redirectErrorStream()
    {
        return processBuilder.redirectErrorStream();
    }
    
    public SystemCommandRunner directory( File workingDir )
    {
        processBuilder.directory( workingDir );
        return this;
    }
    
    public File directory()
    {
        return processBuilder.directory();
    }
    
    /**
     * This is the builder's live map, so changes made before start() reach the child.
     */
    public Map<String,String> environment()
    {
        return processBuilder.environment();
    }

    public SystemCommandRunner async( boolean asynchronous )
    {
        this.async = asynchronous;
        return this;
    }
    
    /**
     * Only silences the warning that start() logs in async mode.
     */
    public SystemCommandRunner noAsyncWarn()
    {
        this.noAsyncWarn = true;
        return this;
    }

    /**
     * In blocking mode this returns the child's exit code, or ERROR if interrupted; in async mode
     * it returns 0 right after the readers start, which is not an exit code.
     */
    public int start() throws IOException
    {
        if( log.isDebugEnabled() )
        {
            StringBuilder cmd = new StringBuilder();
            for( String s : processBuilder.command() )
            {
                cmd.append( s ).append( " " );
            }
            log.debug( "start: {}", cmd );
        }
        process = processBuilder.start();
        int exitCode = ERROR;

        try
        {
            // Each pipe is drained on its own thread, because reading them one after the other can
            // stall the child once the unread pipe's buffer fills.
            Thread iThread = new Thread( new StreamReader( process.getInputStream(), stdOutString, stdOutStream ) );
            Thread eThread = new Thread( new StreamReader( process.getErrorStream(), stdErrString, stdErrStream ) );
            iThread.start();
            eThread.start();
            if( async )
            {
                // do not wait on completion
                return 0;
            }

            // The readers are joined before waitFor() so all output has reached the sinks by the
            // time the exit code is returned.
            iThread.join();
            eThread.join();

            exitCode = process.waitFor();
            return exitCode;
        }
        catch( InterruptedException e )
        {
            // interrupted while waiting; cleanup happens in the finally block
        }
        finally
        {
            // This runs on every exit path, including the returns above: blocking runs always end
            // in destroy(), while async runs leave the process and reader threads alive.
            if( async )
            {
                if (!noAsyncWarn)
                {
                    // log a warning that asynchronous processes that were invoked do not have their handles closed.
                    log.warn("SystemCommandRunner run as async so handles have leaked. This is ok if shutdown pending.");
                }
            }
            // inside cleanup destroy all pipes and processes
            else
            {
                destroy();
            }
        }
        return exitCode;
    }

    /**
     * The three pipes are closed before the process is destroyed, and the reference is then
     * cleared so a second call does nothing.
     */
    public void destroy()
    {
        if( process != null )
        {
            IOUtil.close( process.getInputStream() );
            IOUtil.close( process.getErrorStream() );
            IOUtil.close( process.getOutputStream() );
            process.destroy();
            process = null;
        }
    }

    /**
     * Copies one process stream, until it ends, into an optional Appendable and an optional
     * OutputStream.
     */
    static class StreamReader implements Runnable
    {
        private InputStream is = null;
        private Appendable sb = null;
        private OutputStream redirect = null;
        private final int bufSize = 1024;

        public StreamReader( InputStream is, Appendable sb, OutputStream redirect )
        {
            this.is = is;
            this.sb = sb;
            this.redirect = redirect;
        }

        @Override
        public void run()
        {
            try
            {
                byte buf[] = new byte[bufSize];

                int readByteCount;
                // Each read fills at most 1024 bytes, and the loop stops when read() reports end
                // of stream with -1.
                while( (readByteCount = is.read( buf )) != -1 )
                {
                    if( sb != null )
                    {
                        // Each chunk is decoded on its own with the platform default charset.
                        String str = new String( buf, 0, readByteCount );
                        sb.append( str );
                    }
                    if( redirect != null )
                    {
                        redirect.write( buf, 0, readByteCount );
                    }
                }
            }
            catch( IOException e )
            {
                // A read failure ends the copy and is only printed; start() never sees it.
                e.printStackTrace();
            }
        }
    }

    private static String[] convertToArray( String cmd )
    {
        return LangUtils.split( cmd, ' ' );
    }

    public static SystemCommandResult runForResult( String command )
    {
        return runForResult( convertToArray( command ) );
    }

    /**
     * Runs in blocking mode with an emptied environment and buffers both streams. If launching
     * throws IOException, the result holds only the command. Otherwise it carries the exit code
     * and both outputs; an interrupted wait, for example, gives exit code Integer.MAX_VALUE with
     * whatever output had been captured.
     */
    public static SystemCommandResult runForResult( String[] command )
    {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        int exitCode = 1;// assume error until the command reports its exit code
        SystemCommandResult result = new SystemCommandResult( command );
        try
        {
            SystemCommandRunner scr = new SystemCommandRunner( command ).stdOut( out ).stdErr( err );
            exitCode = scr.start();

        }
        catch( IOException e )
        {
            log.warn( "IOException running system command: {} Message: {}", Arrays.toString( command ), e.getMessage() );
            return result;
        }
        result = new SystemCommandResult( command, exitCode, out.toString(), err.toString() );

        // Non-empty stderr is logged at warn level, but only when debug logging is enabled.
        if( log.isDebugEnabled() && err.length() > 0 )
        {
            log.warnWithNewlines( "System command {} had error. standard error=\n {}\nstandard out={}",
                                  Arrays.toString( command ), err, out );
        }
        return result;
    }

    /**
     * Returns an unstarted runner with fresh buffers attached; the caller still sets the mode and
     * calls start().
     */
    public static SystemCommandRunner buildRunner( String command )
    {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        SystemCommandRunner scr = new SystemCommandRunner( convertToArray( command ) ).stdOut( out ).stdErr( err );
        return scr;
    }

    /**
     * Yields just the standard output text of runForResult(command).
     */
    public static String run( String command )
    {
        SystemCommandResult result = runForResult( command );
        return result != null ? result.getStdOut() : null;
    }
}
