edit ${bean.profile} ${bean.adminuserid}
