package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.text.KString;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationException;
import com.galvedor.translate.TranslationQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;

class AsyncTranslationQueue extends TranslationQueue {

   private Job job;
   private ThreadPoolExecutor executor;
   // Whether completed translations still count toward the translation trial;
   // the preference store used for that count is cached here.
   private boolean trialEnabled;
   private IPreferenceStore preferenceStore;

   AsyncTranslationQueue(final String language, final String languageCode, final ITranslator translator, boolean trialMayAward) {
      super(language, languageCode, translator);
      if (trialMayAward) {
         final Activator activator= Activator.getInstance(); // may be null
         if (activator == null) {
            trialMayAward= false;
         } else {
            this.preferenceStore= activator.getPreferenceStore();
         }
      }
      this.trialEnabled= trialMayAward;
   }

   /** Creates the job, schedules it. */
   @Override
   protected void scheduleJobInstance() {
      if (this.job == null) {
         this.job= new TranslationJob();
         this.job.setPriority(Job.LONG);
         this.job.schedule(200);
      }
   }

   /** Removes the job instance once it's done. */
   @Override
   protected void clearJobInstance() {
      this.job= null;
   }

   /** Cancels the job, if any, and stops the worker threads. */
   @Override
   protected void cancelJob() {
      Job job= this.job;
      if (job != null) {
         job.cancel();
      }
      ThreadPoolExecutor executor= this.executor;
      if (executor != null) {
         executor.shutdownNow();
      }
   }

   /** Background job that performs pending translations using the chosen translator. */
   private class TranslationJob extends Job {

      private TranslationJob() {
         super("Translation from " + AsyncTranslationQueue.this.sourceLanguageDescription + " to " + AsyncTranslationQueue.this.targetLanguageDescription + " using " + AsyncTranslationQueue.this.translator.getName());
      }

      @Override
      public boolean belongsTo(final Object family) {
         return "".equals(family);
      }

      /**
       * Executes until the queue is empty.
       */
      @Override
      protected IStatus run(final IProgressMonitor monitor) {
         int queueCount= getQueueElementCount();
         monitor.beginTask("Translating " + AsyncTranslationQueue.this.sourceLanguageDescription + " to " + AsyncTranslationQueue.this.targetLanguageDescription + " using " + AsyncTranslationQueue.this.translator.getName(), queueCount);
         try {
            while (true) {
               if (monitor.isCanceled() || AsyncTranslationQueue.this.isCanceled()) {
                  return Status.CANCEL_STATUS;
               }
               if (queueCount > 1) {
                  // multiple queued items: snapshot the queue and translate them all in parallel
                  KString[] batch= getAll();
                  if (batch != null) {
                     List<TranslateTask> tasks= new ArrayList<>();
                     for (KString sourceText : batch) {
                        tasks.add(new TranslateTask(sourceText, monitor));
                     }
                     // pool of worker threads to perform the translations
                     executor= new ThreadPoolExecutor((Math.min(128, Math.max(1, tasks.size()))), 128, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
                     try {
                        // blocks until all tasks have finished
                        executor.invokeAll(tasks);
                        executor.shutdown();
                        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                        executor= null;
                        // continue the while to handle any overflow items
                        continue;
                     } catch (InterruptedException e) {
                        ILog.SEVERE("Failed executing the translation tasks, interrupted", e);
                        continue;
                     }
                  }
                  // nothing left to translate
                  return Status.OK_STATUS;
               } else {
                  // single item fast path, no executor/snapshot overhead
                  if (processQueuedElement()) {
                     if (queueCount > 0) {
                        queueCount--;
                        monitor.worked(1);
                     }
                  } else {
                     // queue empty
                     return Status.OK_STATUS;
                  }
               }
            }
         } finally {
            monitor.done();
         }
      }
   }

   /**
    * Translates a single queued element in {@link #call()}.
    */
   private class TranslateTask implements Callable<Void> {

      private final KString sourceString;
      private final IProgressMonitor monitor;

      private TranslateTask(final KString translatable, final IProgressMonitor monitor) {
         this.sourceString= translatable;
         this.monitor= monitor;
      }

      /**
       * It will perform the work to translate the source string
       */
      public Void runTranslation() throws Exception {
         if (!monitor.isCanceled()) {
            if (!isCanceled()) {
               Translation translation;
               try {
                  translation= translator.translate(sourceString, sourceLanguageCode, targetLanguageCode);
               } catch (TranslationException x) {
                  ILog.SEVERE(getClass(), "Translator failed: " + x.getMessage(), new Object[] {"sourceText = " + sourceString, "sourceLanguageCode = " + sourceLanguageCode, "targetLanguageCode = " + targetLanguageCode});
                  translation= new Translation(translator, sourceString, sourceString.getRawString(), sourceLanguageCode, targetLanguageCode, x);
               } catch (Throwable t) {
                  ILog.SEVERE(getClass(), "Translator failed", new Object[] {"sourceText = " + sourceString, "sourceLanguageCode = " + sourceLanguageCode, "targetLanguageCode = " + targetLanguageCode, t});
                  translation= new Translation(translator, sourceString, sourceString.getRawString(), sourceLanguageCode, targetLanguageCode, t);
               }
               // success or failure
               onCompleted(sourceString, translation);
               monitor.worked(1);
            }
         }
         return null;
      }

      @Override
      public Void call() throws Exception {
         return runTranslation();
      }
   }

   // Each completed translation (success or failure) is counted toward the
   // translation trial; once the count reports the trial as done, the engine is notified.
   @Override
   protected void onCompleted(KString translatable, Translation translation) {
      super.onCompleted(translatable, translation);
      if (trialEnabled && (preferenceStore != null)
            && TranslationTrial.countCompleted(preferenceStore, translator.getClass().getName())) {
         trialEnabled= false;
         EditorTranslationEngine.expireTrial();
      }
   }
}
