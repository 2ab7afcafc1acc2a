item ${bean.profile}
