back ${backURI}
