package net.galdavo.greywall.telephony.contacts

/**
 * Intent extra key passed to the contacts editor so it closes after a save.
 */
private const val EXTRA_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted"
