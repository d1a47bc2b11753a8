package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataPipeline;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.PipelineException;
import com.lanrarix.util.pipeline.StreamDataTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StreamDataPipeline implements DataPipeline {
	
	private static final Logger log = LogManager.getLogger(StreamDataPipeline.class);
	private List workers = new ArrayList();

	public StreamDataPipeline() {
	}
	
	public void addDataWorker(DataWorker dataWorker) throws PipelineException, IOException {
		if (dataWorker == null) {
			throw new PipelineException("null dataworker given");
		}
		workers.add(dataWorker);
	}
	
	public void process(DataTask task) throws PipelineException, IOException {
		if (task == null) {
			throw new PipelineException("null task given");
		}
		
		if (!(task instanceof StreamDataTask)) {
			throw new PipelineException("Can only process StreamDataTask tasks");
		}
		
		// the core function of the pipeline, format the task for the processing.
		try {
			connectPipes((StreamDataTask)task);
		} catch (InvalidDataTaskException idte) {
			// Every worker is shut down and removed, so the pipeline needs new workers before it
			// can be used again.
			this.shutdown();
			throw new PipelineException("Unable to task the dataworker ", idte);
		}
	}
	
	/**
	 * Connect up all the piped streams, assign a task to each worker
	 * and wait for all the tasks to complete.
	 * 
	 * @param task StreamDataTask
	 * @throws PipelineException
	 * @throws IOException
	 * @throws InvalidDataTaskException
	 */
	private void connectPipes(StreamDataTask task) throws PipelineException, IOException, InvalidDataTaskException {
		// One worker would copy the task input straight to its output with no pipes.
		if (workers.isEmpty()) {
			throw new PipelineException("There must be at least one worker for this pipeline");
		}
		
		List createdTasks = new ArrayList();
		
		// setup the streams
		InputStream  inStream  = task.getInputStream();
		OutputStream outStream = task.getOutputStream();
		StreamPipe pipe=null;
		int workerCount = workers.size();
		// N workers need N-1 pipes. Worker i writes into a new pipe whose source feeds worker i+1.
		// For example, 3 workers give in -> w0 -> pipe1 -> w1 -> pipe2 -> w2 -> out.
		for (int i=0; i<workerCount-1; ++i) {
			
			pipe=getPipe();
			
			outStream = pipe.sink();
			DataTask newTask = new BasicStreamDataTask(inStream, outStream);
			DataWorker dataWorker = (DataWorker)workers.get(i);
			dataWorker.addTask(newTask);
			createdTasks.add(newTask);
						
			inStream = pipe.source();
		}
		
		// now setup the last link in the chain.
		DataWorker lastWorker = (DataWorker)workers.get(workers.size()-1);
		// Only the last worker writes to the task's own output stream.
		DataTask finalTask = new BasicStreamDataTask(inStream, task.getOutputStream());
		lastWorker.addTask(finalTask);
		createdTasks.add(finalTask);
		
		//  everything is setup, now we just wait until all the tasks are completed.
	
		
	
		try {
			Iterator it = createdTasks.iterator();
			DataTask theTask;
			
			while(it.hasNext()) {
				theTask = (DataTask)it.next();
				// isComplete is checked while holding the task's lock, so a completion notify sent
				// before this point does not leave the caller waiting.
				synchronized (theTask) {
					while (!theTask.isComplete()) {
						theTask.wait();
					}
				}
			}
			
			
		} catch (InterruptedException ie) {
			// An interrupt stops the waiting; the interrupt flag is kept and process reports the failure.
			Thread.currentThread().interrupt();
			throw new PipelineException("Interrupted while waiting for the tasks to complete", ie);
		}
	}
	
	private StreamPipe getPipe() throws IOException {
		return StreamPipe.open();
	}

	public void shutdown() {
		Iterator it = workers.iterator();
		DataWorker worker=null;
		while (it.hasNext()) {
			worker = (DataWorker)it.next();
			if (worker != null) {
				try {
					worker.shutdown();
				} catch (Exception e) {
					log.error("Error during shutdown", e);
				}
			}
			// Each worker is removed even when its shutdown throws, so the list is always empty
			// afterwards.
			it.remove();
		}
	}
	
	/**
	 * The various streams used internally for passing the data
	 * between the multiple processors chained together in the
	 * pipeline.
	 */
	public static class StreamPipe {
		PipedInputStream source;
		PipedOutputStream sink;
		
		private StreamPipe() throws IOException {
			// A piped pair holds a small fixed buffer, and the writer blocks when it is full. The
			// two ends must therefore be used by different threads.
			source = new PipedInputStream();
			sink   = new PipedOutputStream();
			// connect the sink to the source so data written to the sink can be read from the source.
			sink.connect(source);
		}
		
		public PipedInputStream source() {
			return this.source;
		}
		
		public PipedOutputStream sink() {
			return this.sink;
		}
		
		public static StreamPipe open() throws IOException {
			return new StreamPipe();
		}
		
		public void close() throws IOException {
			source.close();
			sink.close();
		}
	}
}
