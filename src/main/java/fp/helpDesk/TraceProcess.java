/*
 * Drains a started process's standard output and standard error, taking turns between them until
 * both reach end of stream. Each turn logs the ready() state of both streams through the owner; in
 * HelpCliente.dbg mode each chunk read is also printed. A null charset uses the platform default
 * encoding.
 */
package fp.helpDesk;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

	class TraceProcess extends Thread {
		Process process;
		String charset;
		HelpCliente owner;
		public TraceProcess(HelpCliente owner,Process process, String charset) {
			this.process = process;
			this.charset = charset;
			this.owner = owner;
		}

		public void run() {
			try {
		    StringBuffer output = new StringBuffer();
		    StringBuffer error = new StringBuffer();
			java.io.Reader stdout;
			java.io.Reader stderr;
		    if (charset == null) {
		      stdout = new InputStreamReader(process.getInputStream());
		      stderr = new InputStreamReader(process.getErrorStream());
		    }
		    else {
		      stdout = new InputStreamReader(process.getInputStream(), charset);
		      stderr = new InputStreamReader(process.getErrorStream(), charset);
		    }
		    // One buffer serves both streams; each read takes up to 1024 chars.
		    char[] buffer = new char[1024];
		    boolean done = false;
		    boolean stdoutclosed = false, stderrclosed = false;

			while (!done) {
		      boolean readSomething = false;
		      owner.println("stdout.ready():"+stdout.ready());
		      if (!stdoutclosed) {
		        // read blocks until data or end of stream, so the stderr turn waits until stdout
		        // yields something or ends.
		        int read = stdout.read(buffer, 0, buffer.length);
		        // -1 marks end of stream; a stream once marked closed is not read again.
		        if (read < 0)
		          stdoutclosed = true;
		        else if (read > 0) {
		          readSomething = true;
		          if ( HelpCliente.dbg ) {
		        	  // Each buffer is cleared before a chunk is appended, so only the latest
		        	  // chunk is printed.
		        	  output.delete(0, output.length());
		        	  output.append(buffer, 0, read);
		        	  owner.println(output.toString());
		          }
		        }
		      }
		      owner.println("stderr.ready():"+stderr.ready());
		      if (!stderrclosed) {
		        int read = stderr.read(buffer, 0, buffer.length);
		        if (read < 0)
		          stderrclosed = true;
		        else if (read > 0) {
		          readSomething = true;
		          if ( HelpCliente.dbg ) {
		        	  error.delete(0, error.length());
		        	  error.append(buffer, 0, read);
		        	  owner.println(error.toString());
		          }
		        }
		      }
		      try {
		          // In dbg mode "Exit Trace" is printed on any turn where neither read returned
		          // data, not only at the end. done becomes true only once both streams are
		          // closed.
		          if ( !readSomething && HelpCliente.dbg ) {
		        	  owner.println("Exit Trace");
		          }
		        // Is it actually done?
		          done = stdoutclosed && stderrclosed;
		      }
		      catch (IllegalThreadStateException itx) {
		          try {
		            Thread.sleep(100);
		          }
		          catch (InterruptedException ix) {
		            process.destroy();
		            throw new IOException("Interrupted - processes killed");

		          }
		        }
		    }

			} catch (Exception ex) {
				// An I/O error ends the draining, with its trace printed.
				ex.printStackTrace();
			}

		}

	}
