no item
