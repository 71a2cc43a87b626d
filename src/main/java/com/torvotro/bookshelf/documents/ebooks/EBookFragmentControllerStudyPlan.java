package com.torvotro.bookshelf.documents.ebooks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToStudyPlanLog;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.datamodel.DBStudyPlanLog;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanDeleted;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanForBookStartedOrStopped;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DurationFormatUtils;

public class EBookFragmentControllerStudyPlan {

	private EBookFragment host;


	/* HashMap maintaining the user stopped state of each study plan, keyed by plan id.
	It lets the stopped state be transferred between fragments that have the same book open */
	private HashMap<String, Boolean> ebookStudyPlansSessionIsUserStoppedState = new HashMap<>();

	private int bookId;

	/* Maintains the list of active and paused weekly study plans session list for this fragment's book */
	private List<StudyPlanSession> ebookStudyPlansSession;

    EBookFragmentControllerStudyPlan(EBookFragment hostFragment) {
		host = hostFragment;
		bookId = host.getFragmentBookId();
	}


	public void refreshWeeklyStudyPlansForEBookList() {
		getWeeklyStudyPlansForEBook();
	}
	/* Returns the list of weekly study plans for opened book based on it being linked to a reading plan for this eBook
	 */
	private List<StudyPlanSession> getWeeklyStudyPlansForEBook() {
		if(host.mBook!=null) {
			List<DBStudyPlan> ls = DBLinkStudyPlanToEBook.findStudyPlansByTypeForBookId( host.getFragmentBookId(),0);


			/* Rebuild the session list from the plans linked to this book */
			ebookStudyPlansSession = new ArrayList<>();
			if (ls != null && !ls.isEmpty()) {
				for (DBStudyPlan planStudy : ls) {
					StudyPlanSession sps = new StudyPlanSession(planStudy);
					ebookStudyPlansSession.add(sps);
				}
			}
		}
		else {
			return null;
		}

		return ebookStudyPlansSession;
	}

	/**
	 * User stopped state for a session is drawn from other EBookFragments that have the same book open.
	 * Sessions stopped in another fragment are stopped here too, taking over their timer values.
	 */
	private void syncStudyPlanSessionsFromOtherEBookFragmentsWithSameEBookOpened() {
		List<EBookFragment> pdfFragments = DocumentRegistry.getInstance().getAllDocumentsWithClassEBookFragmentForGivenBookId(host.getFragmentBookId());
		if(pdfFragments!=null && !pdfFragments.isEmpty()){
			for(EBookFragment p: pdfFragments) {
				if(p.getFragmentBookId() == host.getFragmentBookId() && p.getController()!=null && p!=host) {
					/* The plan is active in another fragment. */
					List<StudyPlanSession> list = p.getController().getStudyPlanControllerOrCreateIfNull().getWeeklyStudyPlansSessionsThatAreNotUserStoppedForEBook();
					// Plans running in another fragment are recorded as not stopped here.
					if(list!=null && !list.isEmpty()) {
						for(StudyPlanSession l: list) {
							if(l!=null && l.getStudyPlan()!=null &&  l.getStudyPlan().getPlanId()!=null && getSessionForGivenStudyPlan(l.getStudyPlan().getPlanId())!=null) {
								StudyPlanSession sp = getSessionForGivenStudyPlan(l.getStudyPlan().getPlanId());
								ebookStudyPlansSessionIsUserStoppedState.put(sp.getStudyPlan().getPlanId(),false);
							}
						}
					}

					/* If another fragment has a user stopped session, stop it here and add it to the ebookStudyPlansSessionIsUserStoppedState hashmap */
					List<StudyPlanSession> list2 = p.getController().getStudyPlanControllerOrCreateIfNull().getWeeklyStudyPlansSessionsThatAreUserStoppedForEBook();
					if(list2!=null && !list2.isEmpty()) {
						// Plans stopped in another fragment take over that fragment's timer
						// values, so their time is not counted twice.
						for(StudyPlanSession l: list2) {
							if(l!=null && l.getStudyPlan()!=null && l.getStudyPlan().getPlanId()!=null &&   getSessionForGivenStudyPlan(l.getStudyPlan().getPlanId())!=null) {
								StudyPlanSession sp = getSessionForGivenStudyPlan(l.getStudyPlan().getPlanId());
								if(sp!=null) {
									sp.setUserStopped(true);
									sp.readSessionStartTime = l.readSessionStartTime;
									sp.readSessionFinishTime = l.readSessionFinishTime;
									sp.readSessionElapsedTime = l.readSessionElapsedTime;
									sp.readingSessionOverallTime = l.readingSessionOverallTime;

									ebookStudyPlansSessionIsUserStoppedState.put(sp.getStudyPlan().getPlanId(),true);
								}
							}
						}
					}
				}
			}
		}
	}

	/* Returns the list of study plans sessions for this opened book which are requested to be stopped by user
	 */
	private List<StudyPlanSession> getWeeklyStudyPlansSessionsThatAreUserStoppedForEBook() {
		if(ebookStudyPlansSession==null || ebookStudyPlansSession.isEmpty())
			getWeeklyStudyPlansForEBook();

		List<StudyPlanSession> studyPlanSessionsOfType = null;
		if(ebookStudyPlansSession!=null) {
			studyPlanSessionsOfType = new ArrayList<>();

			for(StudyPlanSession sps: ebookStudyPlansSession) {

				if (sps != null && sps.getStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY && sps.isUserStopped())
					studyPlanSessionsOfType.add(sps);

			}
		}

		return studyPlanSessionsOfType;
	}

	/* Returns the list of study plans sessions for this opened book which are not stopped by user
	 */
	private List<StudyPlanSession> getWeeklyStudyPlansSessionsThatAreNotUserStoppedForEBook() {
		if(ebookStudyPlansSession==null || ebookStudyPlansSession.isEmpty()) {
			getWeeklyStudyPlansForEBook();
		}
		List<StudyPlanSession> studyPlanSessionsOfType = null;
		if(ebookStudyPlansSession!=null) {
			studyPlanSessionsOfType = new ArrayList<>();

			for(StudyPlanSession sps: ebookStudyPlansSession) {
				if (sps != null && sps.getStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY && !sps.isUserStopped())
					studyPlanSessionsOfType.add(sps);
			}
		}

		return studyPlanSessionsOfType;
	}

	/* Fetches the session by looking up the ebookStudyPlansSession for a given studyPlanId
	 */
	private StudyPlanSession getSessionForGivenStudyPlan(String planId) {
		if(ebookStudyPlansSession==null || ebookStudyPlansSession.isEmpty())
			getWeeklyStudyPlansForEBook();

			if(ebookStudyPlansSession!=null) {
				for (StudyPlanSession p : ebookStudyPlansSession) {
					if(p!=null && p.getStudyPlan()!=null && p.getStudyPlan().getPlanId()!=null) {
						if (p.getStudyPlan().getPlanId().equalsIgnoreCase(planId))
							return p;
					}
				}
			}

		return null;
	}


	public void setUserStopped(String studyPlanId, boolean isStopped) {
		StudyPlanSession session = getSessionForGivenStudyPlan(studyPlanId);
		if(session!=null)
			ebookStudyPlansSessionIsUserStoppedState.put(session.getStudyPlan().getPlanId(), isStopped);
	}

	/* Starts reading sessions for all weekly study plans of the open book.
	 */
	public void startReadingForAllWeeklyStudyPlansForOpenBook() {


		// A "stopped" event is posted first; a "started" event follows for each session that is
		// actually running.
		EventBus.getDefault().post(new EvtStudyPlanForBookStartedOrStopped(getBookId(), false));

		getWeeklyStudyPlansForEBook();

		if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
			/* Take over the stopped state of sessions from other fragments with the same book open */
			syncStudyPlanSessionsFromOtherEBookFragmentsWithSameEBookOpened();

			for (final StudyPlanSession sps : ebookStudyPlansSession) {

				boolean isUserStopped;
				// Plans with no entry in the map count as not stopped.
				if (ebookStudyPlansSessionIsUserStoppedState.get(sps.getStudyPlan().getPlanId()) != null)
					isUserStopped = ebookStudyPlansSessionIsUserStoppedState.get(sps.getStudyPlan().getPlanId());
				else
					isUserStopped = false;

				/* If study plan has passed its end date then stop it */
				if(sps.studyPlan.getEndDate().getTime() < System.currentTimeMillis()) {
					sps.setUserStopped(true);
					isUserStopped = true;
				}
				/* Stopped plans are finished after a short delay */
				if (isUserStopped) {

					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {


						@Override
						public void run() {
							// Finishing one plan also saves and restarts every other session of
							// this book.
							finishReadingForWeeklyStudyPlanForOpenBookByStudyPlanId(sps.getStudyPlan().getPlanId());

							EventBus.getDefault().post(new EvtStudyPlanForBookStartedOrStopped(bookId, false));
						}
					}, 1000);
				}
				/* Start the session; user stopped sessions are not started */
				sps.markReadingSessionStart();

				if(!sps.isUserStopped())
					EventBus.getDefault().post(new EvtStudyPlanForBookStartedOrStopped(getBookId(),true));
			}
		}
	}

	/* Replaces the session of one study plan with a new one and starts it */
	void startReadingForWeeklyStudyPlanForOpenBookByStudyPlanId(String studyPlanId) {
		List<DBStudyPlan> ls = DBLinkStudyPlanToEBook.findStudyPlansByTypeForBookId(host.getFragmentBookId(), 0);
		if (ls != null && !ls.isEmpty()) {
			for (DBStudyPlan planStudy : ls) {
				if (planStudy.getPlanId().equals(studyPlanId)) {
					StudyPlanSession sps = new StudyPlanSession(planStudy);
					if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
						for(StudyPlanSession p: ebookStudyPlansSession) {
							// The loop must break right after changing the list, because the next
							// step of the for-each loop would throw
							// ConcurrentModificationException. A plan with no existing session is
							// not started here.
							if(p.studyPlan.getPlanId().equals(sps.studyPlan.getPlanId())) {
								ebookStudyPlansSession.remove(p);
								ebookStudyPlansSession.add(sps);
								sps.setUserStopped(false);
								sps.markReadingSessionStart();
								break;
							}
						}
					}
				}
			}
		}
	}

	/* Finishes and saves the reading sessions of all weekly study plans of the open book
	 */
	public void finishReadingForAllWeeklyStudyPlansForOpenBook() {
		if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
			if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
				for (StudyPlanSession sps : ebookStudyPlansSession) {
					sps.markReadingSessionFinish();
				}
			}
		}
	}

	/* Finish and save reading session for one single study plan; the other sessions are saved and restarted */
	void finishReadingForWeeklyStudyPlanForOpenBookByStudyPlanId(String studyPlanId) {
		if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
			if (ebookStudyPlansSession != null && !ebookStudyPlansSession.isEmpty()) {
				for (StudyPlanSession sps : ebookStudyPlansSession) {
					if(sps.getStudyPlan().getPlanId().equalsIgnoreCase(studyPlanId)) {
						sps.markReadingSessionFinish();
						sps.setUserStopped(true);
					}
					else {
						sps.markReadingSessionFinish();
						sps.markReadingSessionStart();
					}
				}
			}
		}
	}


	/**
	 * An unknown plan id counts as stopped.
	 */
	boolean isUserStoopedSessionForStudyPlanId(String studyPlanId) {
		if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
			for (StudyPlanSession sps : ebookStudyPlansSession) {
				if (sps.getStudyPlan().getPlanId().equalsIgnoreCase(studyPlanId))
					return sps.isUserStopped();
			}
		}
		return true;
	}

	boolean isInWeeklyStudyPlansList(String planId) {
		if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
			for (StudyPlanSession sps : ebookStudyPlansSession) {
				if (sps.getStudyPlan().getPlanId().equalsIgnoreCase(planId))
					return true;
			}
		}
		return false;
	}

	/**
	 * empty stays true only if every other session is already stopped; the host is then told that
	 * no plan runs. The deleted plan's session is suspended but not saved before it is removed.
	 */
	void handleDeletedStudyPlan(EvtStudyPlanDeleted evt) {
		if(ebookStudyPlansSession!=null && !ebookStudyPlansSession.isEmpty()) {
			StudyPlanSession undesSps = null;

			boolean empty = true;
			for (StudyPlanSession sps : ebookStudyPlansSession) {
				if (sps.getStudyPlan().getPlanId().equalsIgnoreCase(evt.getStudyPlanId())) {
					undesSps = sps;
					undesSps.setUserStopped(true);
				}
				else {
					if(empty)
						empty = sps.isUserStopped() ? true: false;
				}
			}

			if(undesSps!=null) ebookStudyPlansSession.remove(undesSps);


			if(empty || ebookStudyPlansSession.size()==0)
				host.onStudyPlanForBookStartedOrStopped(false);
		}
	}

	List<StudyPlanSession> getEbookStudyPlansSession() {
		return ebookStudyPlansSession;
	}

	public int getBookId() {
		return bookId;
	}

	/**
	 * Reloads the list if the host now shows a different book from the one captured at
	 * construction. Returns true when there are no sessions.
	 */
	boolean areAllWeeklyStudyPlansForEBookStopped() {
		if(ebookStudyPlansSession==null || ebookStudyPlansSession.isEmpty() || bookId != host.getFragmentBookId())
			getWeeklyStudyPlansForEBook();

		if(ebookStudyPlansSession!=null) {
			for(StudyPlanSession sps: ebookStudyPlansSession) {
				if (sps != null && sps.getStudyPlan().getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY && !sps.isUserStopped())
					return false;
			}
		}
		return true;
	}

	/* Updates existing sessions with synced plans and adds sessions for new plans */
	void handleSessionSync() {
		if(ebookStudyPlansSession==null)
			ebookStudyPlansSession = new ArrayList<>();

		List<DBStudyPlan> ls = DBLinkStudyPlanToEBook.findStudyPlansByTypeForBookId(host.getFragmentBookId(), 0);
		if (ls != null && !ls.isEmpty()) {
			for (DBStudyPlan planStudy : ls) {
				boolean found = false;
				Iterator<StudyPlanSession> iterator = ebookStudyPlansSession.iterator();
				while (iterator.hasNext()) {
					StudyPlanSession sps = iterator.next();
					if (sps.getStudyPlan().getPlanId().equalsIgnoreCase(planStudy.getPlanId())) {
						sps.updateOnSyncFinished(planStudy);
						found = true;
						break;
					}
				}
				if (!found) {
					// The new session is added before the start call, so that call finds it and
					// swaps in a fresh started session.
					StudyPlanSession sps = new StudyPlanSession(planStudy);
					ebookStudyPlansSession.add(sps);
					if (planStudy != null && planStudy.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY)
						startReadingForWeeklyStudyPlanForOpenBookByStudyPlanId(planStudy.getPlanId());
				}
			}
		}
	}

	public class StudyPlanSession {



		private DBStudyPlan studyPlan;

		/* Time for this day when session started  */
		private long readSessionStartTime;
		/* Time for this day when session finished  */
		private long readSessionFinishTime;
		/* Elapsed reading time for this day  */
		private long readSessionElapsedTime;

		private boolean userStopped = false;
		private boolean suspended = false; /* suspended = false => session running, suspended = true => session paused */

		private long readingSessionOverallTime = 0;

		private DBStudyPlanLog studyPlanLog;



		StudyPlanSession(DBStudyPlan s) {
			initMembers(s);
		}
		void updateOnSyncFinished(DBStudyPlan s) { initMembers(s); }
		/**
		 * Loads today's log entry; its duration is in seconds, so 90 becomes 90000 ms. If there is
		 * no entry, the previous overall time is kept, which matters when a sync reinitialises the
		 * session.
		 */
		private void initMembers(DBStudyPlan s) {
			studyPlan = s;
			studyPlanLog = DBLinkStudyPlanToStudyPlanLog.findSingleLogEntryForStudyPlanIdForDate(s.getPlanId(), new Date());
			if(studyPlanLog!=null)
				readingSessionOverallTime = secondsToMilliseconds(studyPlanLog.getDuration());
		}

		/**
		 * Clears the suspended flag and restarts the running span from now;
		 * readingSessionOverallTime is left as the base.
		 */
		void markReadingSessionStart() {
			/* A user stopped session is not restarted */
			if(isUserStopped()) return;
			setSuspended(false);
			readSessionStartTime = System.currentTimeMillis();
		}
		void markReadingSessionFinish() {
			suspendSession();
			saveReadingSessionData();
		}
		/**
		 * Gives the day's total in milliseconds: the stored base plus the running span. For
		 * example, a base of 60000 with a start at 1000000 and a finish at 1030000 gives 90000.
		 */
		long calculateReadingSessionElapsedTime() {
			/* A suspended session keeps its previous overall time */
			if (isSuspended())
				return readingSessionOverallTime;

			// A start time of 0 means no start was recorded, so the start is set to the finish
			// time and only the base counts.
			if(readSessionStartTime==0)
				readSessionStartTime = readSessionFinishTime;

			if(readSessionFinishTime - readSessionStartTime > 0 && readSessionStartTime!=0)
				readSessionElapsedTime = readingSessionOverallTime + (readSessionFinishTime - readSessionStartTime);
			else
				readSessionElapsedTime = readingSessionOverallTime;
			return readSessionElapsedTime;
		}


		/**
		 * Only a running session takes the current clock; a suspended session keeps the time it
		 * stopped at.
		 */
		long markReadSessionFinishTime() {
			/* A suspended session keeps its previous finish time */
			if (isSuspended())
				return readSessionFinishTime;

			readSessionFinishTime = System.currentTimeMillis();
			return readSessionFinishTime;
		}

			public DBStudyPlan getStudyPlan() {
				return studyPlan;
			}

		long getReadSessionElapsedTime() {
			return readSessionElapsedTime;
		}

		long getReadSessionElapsedTimeInSeconds() {
			return milisecondsToSeconds(readSessionElapsedTime);
		}

		DBStudyPlanLog getStudyPlanLog() {
			return studyPlanLog;
		}

		/**
		 * This also writes the plan's entry in the outer state map, so the map and the session
		 * flag stay in step. Stopping suspends the session but does not save it.
		 */
		void setUserStopped(boolean b) {
			userStopped = b;
			ebookStudyPlansSessionIsUserStoppedState.put(studyPlan.getPlanId(), b);
			if(b) {
				suspendSession();
			}
			else
				setSuspended(false);
		}

		boolean isUserStopped() {
			return userStopped;
		}

		boolean isSuspended() {
			return suspended;
		}

		private void setSuspended(boolean b) {
			this.suspended = b;
		}

		/**
		 * Only plan type 0 is logged. The duration is cut to whole seconds, so 90500 ms is stored
		 * as 90.
		 */
		private void saveReadingSessionData() {
			if (studyPlan.getPlanType() == DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY) {

				if (studyPlanLog != null) {
					try {
						studyPlanLog.setDuration((int)milisecondsToSeconds(getReadSessionElapsedTime()));
						studyPlanLog.update();
						Log.e("studyplan", "saveReadingSessionData saved...");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					DBStudyPlanLog log = new DBStudyPlanLog();
					log.setBlr(null);
					log.setDocumentId(null);
					log.setBookId(host.mBook.getBookID());
					log.setChapterDesc("");
					log.setDateCompleted(null);
					log.setDuration((int)milisecondsToSeconds(getReadSessionElapsedTime()));
					log
						.setLogDate(new Date());

					// A new entry gets the last entry's offset plus one, or 1 when the plan has no
					// entries yet.
					List<DBStudyPlanLog> logEntireList = DBLinkStudyPlanToStudyPlanLog.findLogEntriesForStudyPlanId(studyPlan.getPlanId());
					int logOffset = 1;
					if(logEntireList!=null && !logEntireList.isEmpty()) {
						DBStudyPlanLog logEntryOnDate = logEntireList.get(logEntireList.size() - 1);
						if(logEntryOnDate!=null)
							logOffset = logEntryOnDate.getLogOffset() + 1;
					}
					log.setLogOffset(logOffset);
					// Errors are printed and swallowed, so the plan below is still marked as
					// edited even when the log write fails.
					try {
						log.update();
						studyPlanLog = log;
						/* Link the new log entry to the study plan */
						StudyPlansController.createSingleLinkStudyPlanToSingieStudyPlanLogEntry(studyPlan, log);
					}
					catch(Exception e) { e.printStackTrace(); }
				}

				/* Mark the study plan as edited */
				try {
					studyPlan.setMetadataUpdate(GenericSyncStatusCode.EDIT);
					studyPlan.update();

				} catch(Exception e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * The plan duration times 1000 is used as milliseconds. For example, 1800 gives 1800000;
		 * with 1900000 elapsed this returns "Completed + 00:01:40".
		 */
		String formatReadingSessionRemainingTimeAsHMS() {
			long durationOfBookmarkPlaneSetInMin = studyPlan.getDuration()*1000;
			long remainingTime = 	durationOfBookmarkPlaneSetInMin - readSessionElapsedTime;
			long absRemainingTime = Math.abs(remainingTime);
			if(remainingTime<0)
				return "Completed + " + DurationFormatUtils.formatDuration(absRemainingTime, "HH:mm:ss");
			return DurationFormatUtils.formatDuration(absRemainingTime, "HH:mm:ss");
		}


		/**
		 * The order matters: the finish time and the elapsed time are only updated while the
		 * session is not suspended, so the suspended flag is set last. A second call on a
		 * suspended session changes nothing.
		 */
		private void suspendSession() {
			markReadSessionFinishTime();
			calculateReadingSessionElapsedTime();
			 /* After a suspension make this the new base time (in milliseconds)
			for recalculating the session time elapsed */
			readingSessionOverallTime = readSessionElapsedTime;
			setSuspended(true);
		}

		private long milisecondsToSeconds(long milliseconds) {
			return milliseconds / 1000;
		}

		private long secondsToMilliseconds(long seconds) {
			return seconds * 1000;
		}

	}


}
