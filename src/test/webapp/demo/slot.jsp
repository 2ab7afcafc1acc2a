slot ${slotid}
