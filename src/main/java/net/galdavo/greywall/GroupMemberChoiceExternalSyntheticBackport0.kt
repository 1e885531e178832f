package net.galdavo.greywall
