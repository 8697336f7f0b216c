package com.quanero.ccnet_vovo.ui.calllog;

import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;

/**
 * Reports runs of consecutive call log rows that belong together. Single rows are never reported.
 */
public class CallLogGroupBuilder {
	public interface GroupCreator {
        public void addGroup(int cursorPosition, int size, boolean expanded);
    }

	private final GroupCreator mGroupCreator;

	public CallLogGroupBuilder(GroupCreator groupCreator) {
        mGroupCreator = groupCreator;
    }
	
	/**
	 * Example: numbers A, A, B with types incoming, outgoing, incoming report position 0, size 2.
	 * A final run of 3 in 5 rows reports position 2. Leaves the cursor past the last row.
	 */
	public void addGroups(Cursor cursor) {
        final int count = cursor.getCount();

        if (count == 0) {
            return;
        }

        final int phoneNumberColumn = cursor.getColumnIndex(Calls.NUMBER);
        final int callTypeColumn = cursor.getColumnIndex(Calls.TYPE);

        // Initialize the group size to 1 to account for the current row.
        int groupSize = 1;

        cursor.moveToFirst();
        String firstPhoneNumber = cursor.getString(phoneNumberColumn);
        int firstCallType = cursor.getInt(callTypeColumn);
        String currentPhoneNumber = null;
        int currentCallType = 0;

        while (cursor.moveToNext()) {
            // If the two rows are different, add the current group and start a new one.
            currentPhoneNumber = cursor.getString(phoneNumberColumn);
            currentCallType = cursor.getInt(callTypeColumn);

            final boolean sameNumber = equalNumbers(firstPhoneNumber, currentPhoneNumber);
            final boolean shouldGroup;

            // Each row is compared with the first row of the current run, not with the previous
            // row.
            if (!sameNumber) {
                // Should only group with calls from the same number
                shouldGroup = false;
            } else if (firstCallType == Calls.MISSED_TYPE) {
                // Only group missed calls with other missed calls
            	shouldGroup = currentCallType == Calls.MISSED_TYPE;
            } else {
                // Otherwise only group incoming and outgoing calls
                shouldGroup = currentCallType == Calls.INCOMING_TYPE || currentCallType == Calls.OUTGOING_TYPE;
            }
            
            if (shouldGroup) {
                // Grouping with the next call, increment count.
                groupSize++;
            } else {
                // Should not group with next call, ending the current group.
                if (groupSize > 1) {
                    // The cursor is already on the first row of the next run, so the finished run
                    // began groupSize rows earlier.
                    addGroup(cursor.getPosition() - groupSize, groupSize);
                }
                groupSize = 1;
                firstPhoneNumber = currentPhoneNumber;
                firstCallType = currentCallType;
            }
        }

        // We saved the last group, now we need to save the current one.
        if (groupSize > 1) {
            // We didn't find a new group. Add the current one if it's a group.
            addGroup(count - groupSize, groupSize);
        }
    }
	
	/**
     * Adds a group to the call log.
     *
     * @param cursorPosition The cursor position of the first item in the group.
     * @param size The size of the group.
     */
    private void addGroup(int cursorPosition, int size) {
        // Groups are always reported collapsed.
        mGroupCreator.addGroup(cursorPosition, size, false);
    }

    private boolean equalNumbers(String number1, String number2) {
        // Identical strings match at once. Anything else, including null, goes to the loose
        // PhoneNumberUtils comparison.
        if (number1 == null || number2 == null || !number1.equals(number2)) 
        {
        	return PhoneNumberUtils.compare(number1, number2);
        } else {
        	return true;
        }
    }
}
