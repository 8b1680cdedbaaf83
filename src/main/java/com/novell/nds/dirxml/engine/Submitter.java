/*
 * A command-line tool that submits an XDS document to a directory server and prints the processed
 * result. main connects and logs in through JClient, sets the base DN from the user name, and
 * refreshes SchemaCache. It then reads the document from the file argument or standard input, runs
 * it through XmlInputProcessor, and prints the indented output. Any failure prints a stack trace,
 * and JClient.cleanup runs only once initialize has succeeded.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.FileInputStream;
import java.io.InputStream;

import novell.jclient.JCContext;
import novell.jclient.JCNetworkAddress;
import novell.jclient.JClient;

public class Submitter
{
    public static void main( String[] args )
    {
        JCContext con;
        boolean cleanup = false;

        // usage() ends the process with exit status 0, so main never continues with a bad argument
        // count.
        if ( args.length < 4 || args.length > 5 ) {
            usage();
        }

        try {
            String host = args[0];
            String port = args[1];
            String user = args[2];
            String pwd  = args[3];
            InputStream filein = System.in;
            if ( args.length == 5 )
                filein = new FileInputStream( args[4] );

            JClient.initialize();
            cleanup = true;
            con = new JCContext( 0, null, "00.\\+=*'" );
            con.connect( 0L, new JCNetworkAddress( 9, host, Long.parseLong( port ) ) );
            con.resolve( 2, user );
            con.login( pwd );

        int backslash = user.indexOf('\\',1);
        String base = user.substring(0, backslash);
            con.setBaseDN( base, "00.\\+=*'" );


            // Schema is loaded for this connection before the document is processed.
            SchemaCache.refresh( con );

            XmlDocument xdoc = new XmlDocument();
            xdoc.readDocument( filein );
            // A null document means parsing failed, so only the parser's message is printed.
            if (xdoc.getDocumentNS() == null) {
                System.err.println(xdoc.getParserErrorMsgString());
            } else {
                XmlInputProcessor xp = new XmlInputProcessor(con, null, new EngineTrace(0L));
                XmlDocument doc = new XmlDocument( xp.process(xdoc.getDocumentNS()) );
                doc.setIndent(true);
                System.out.print( doc.getDocumentString() );
            }
        } catch ( Throwable t ) {
            t.printStackTrace();
        } finally {
            if ( cleanup )
                JClient.cleanup();
        }
    }

    private static void usage()
    {
        System.err.println("Usage: java com.novell.nds.dirxml.engine.Submitter host port username password [input_file]");
        System.err.println("    host                   TCP/IP hostname or address");
        System.err.println("    port               TCP/IP port");
        System.err.println("    username               complete NDS username in SLASH format, ie. \\treename\\container\\user");
        System.err.println("    password               the password for the user");
        System.err.println("    input_file             name of the file containing the input XDS (default=stdin)");
        System.exit( 0 );
    }
}
