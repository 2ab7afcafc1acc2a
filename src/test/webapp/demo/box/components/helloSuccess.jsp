hello ${who} ${compSite}
